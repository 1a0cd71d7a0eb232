package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.exception.ExecutionException;

import java.util.List;

/**
 * Provides a common interface for managing NetFlow Collecting process
 */
public interface INfcProcessManager {

	/**
	 * Starts NetFlow Collecting service using provided list of environmental variables
	 *
	 * @param environment environment variables to be used at NFC service startup
	 * @throws ExecutionException
	 */
	void start(List<SvrEnvVariable> environment) throws ExecutionException;

	/**
	 * Stops NetFlow Collecting service
	 */
	void stop() throws ExecutionException;

	/**
	 * Restart already started NetFlow Collecting with new environmental variables
	 *
	 * @param environment environment variables to be used at NFC service startup
	 */
	void restart(List<SvrEnvVariable> environment) throws ExecutionException;

	/**
	 * Gets the status of running process
	 * @return the status of the process
	 */
	int status();
}

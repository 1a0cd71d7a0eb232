package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ServerTraceLevel;

import java.util.List;
import java.util.Map;

/**
 * Provides an interface for managing static configuration that was read from external config file
 * and is a part of PCE server configuration.
 */
public interface IServerStaticConfig {

	/**
	 * Gets the configuration names and values as a list of {@code Map.Entry} objects
	 *
	 * @return list of entries
	 */
	List<Map.Entry<String, String>> getConfiguration();

	/**
	 * Gets ports configured for NetFlow data packets input
	 *
	 * @return list of netflow ports
	 */
	int[] getNetflowPorts();

	/**
	 * Sets ports configured for NetFlow data packets input
	 *
	 * @param ports list of netflow ports
	 */
	void setNetflowPorts(int[] ports);

	/**
	 * Gets a server name
	 *
	 * @return server name
	 */
	String getServerName();

	/**
	 * Sets a server name
	 *
	 * @param serverName a new server name to set
	 */
	void setServerName(String serverName);

	/**
	 * Gets a current trace level
	 *
	 * @return current trace level
	 */
	ServerTraceLevel getTraceLevel();

	/**
	 * Set new trace level
	 *
	 * @param traceLevel new trace level
	 */
	void setTraceLevel(ServerTraceLevel traceLevel);

	/**
	 * Gets PCE log directory
	 * @return PCE logging directory
	 */
	String getLogDir();

	/**
	 * Checks if server configuration was updated
	 *
	 * @return true or false
	 */
	boolean wasConfigUpdated();

	/**
	 * Checks if restart of the server is required after the configuration update
	 *
	 * @return true or false
	 */
	boolean isRestartRequired();

	/**
	 * Loads the configuration from PCE configuration file.
	 *
	 * @return true if configuration was changed and false otherwise
	 */
	boolean loadConfiguration();

	/**
	 * Stores the configuration to PCE configuration file.
	 */
	void storeConfiguration();
}

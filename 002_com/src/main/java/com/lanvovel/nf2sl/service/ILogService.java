package com.lanvovel.nf2sl.service;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an archive of all logs to a stream the caller supplies.
 */
public interface ILogService {

	/**
	 * Archives all logs
	 *
	 * @param out output stream to use for writing compressed logs
	 */
	void zipLogs(OutputStream out) throws IOException;
}

/*
 * Configuration exception that can carry the error log entries behind a failure and a flag telling
 * callers whether rollback is needed. When it is built from entries, its message joins their
 * messages.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;

import java.util.List;

/**
 * Modification exception that contains log entries with detailed error messages.
 *
 */
public class ConfigurationModificationException extends PceConfigurationException {

	private List<ApplicationLogDto> errLogs;

	private boolean rollbackRequired;
	
	public ConfigurationModificationException(String message) {
		super(message);
	}

	public ConfigurationModificationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ConfigurationModificationException(List<ApplicationLogDto> errLogs) {
		super(getMessage(errLogs));
		this.errLogs = errLogs;
	}
	
	/**
	 * Null when the exception was created through one of the message constructors.
	 */
	public List<ApplicationLogDto> getErrorLogs() {
		return errLogs;
	}

	public boolean isRollbackRequired() {
		return rollbackRequired;
	}

	public void setRollbackRequired(boolean rollbackRequired) {
		this.rollbackRequired = rollbackRequired;
	}
	
	/**
	 * Puts newlines only between entries, so "A" and "B" give "A\nB", and an empty list gives an
	 * empty message.
	 */
	private static String getMessage(List<ApplicationLogDto> errLogs) {
		StringBuilder buf = new StringBuilder();
		for (ApplicationLogDto err : errLogs) {
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(err.getMessage());
		}
		return buf.toString();
	}

}

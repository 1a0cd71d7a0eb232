package com.lanvovel.nf2sl.data.dao;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBControlDataSource {
	
	/**
	 * Receives onDown notifications.
	 */
	void setDbListener(IDBListener dbListener);
	
	Connection getConnectionNoDBRestart() throws SQLException;

	/**
	 * Runs the action only when no connection but the caller's own is borrowed, and holds back new
	 * borrowers until it ends; false, without running it, when others are borrowed.
	 */
	boolean runAlone(Runnable action);

}

package com.lanvovel.nf2sl.data.dao;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBControlDataSource {
	
	/**
	 * Receives onDown notifications.
	 */
	void setDbListener(IDBListener dbListener);
	
	Connection getConnectionNoDBRestart() throws SQLException;

}

/*
 * Pooled data source that hands out connections through one guarded borrow step, retries once
 * after notifying a listener when the database refuses connections, and can run an action while no
 * other borrow is in progress and at most one connection is active.
 */
package com.lanvovel.nf2sl.data.dao.jdbc;

import com.lanvovel.nf2sl.data.dao.IDBControlDataSource;
import com.lanvovel.nf2sl.data.dao.IDBListener;

import java.net.ConnectException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBControlDataSource extends BasicDataSource implements IDBControlDataSource {

	private static final Log log = LogFactory.getLog(DBControlDataSource.class);
	
	private IDBListener dbListener;

	// Held for reading while a connection is borrowed, for writing by runAlone.
	private final ReentrantReadWriteLock borrowing = new ReentrantReadWriteLock();

	@Override
	public void setDbListener(IDBListener dbListener) {
		this.dbListener = dbListener;
	}

	@Override
	public Connection getConnectionNoDBRestart() throws SQLException {
		return borrow();
	} 

	/**
	 * Only a root cause whose class is exactly ConnectException triggers the listener and one
	 * retry; any failure there, including an unset listener, is logged and the original exception
	 * is rethrown.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		try {
			return borrow();
		} catch (SQLException e) {
			Throwable root = ExceptionUtils.getRootCause(e);
			if(root!=null && root.getClass() == ConnectException.class) {
				log.warn("DB is down or unavailable", e);
				try {
					dbListener.onDown();
					return borrow();
				} catch (Exception e2) {
					log.error("DB start failed", e2);
				}		
			}
			throw e;
		}
	}

	private Connection borrow() throws SQLException {
		borrowing.readLock().lock();
		try {
			return super.getConnection();
		} finally {
			borrowing.readLock().unlock();
		}
	}

	/**
	 * Returns false without waiting if a borrow holds the read lock or more than one connection is
	 * active: two active gives false, while zero or one runs the action.
	 */
	@Override
	public boolean runAlone(Runnable action) {
		if (!borrowing.writeLock().tryLock()) {
			return false;
		}
		try {
			if (getNumActive() > 1) {
				return false;
			}
			action.run();
			return true;
		} finally {
			borrowing.writeLock().unlock();
		}
	}
}

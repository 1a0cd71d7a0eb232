/*
 * Declares applying a SQL script resource to the database: its text is read, then executed within
 * a Hibernate session.
 */
package com.lanvovel.nf2sl.data.dao;

import java.io.IOException;

import org.hibernate.Session;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;

public interface IDBUpdater {

	/**
	 * noRollbackFor = Exception.class keeps an exception thrown during the update from marking the
	 * transaction for rollback.
	 */
	@Transactional(noRollbackFor = Exception.class)
	void applyDBUpdate(Resource script) throws IOException;

	String readSqlScript(Resource script) throws IOException;

	Void executeScript(Session session, String sql);
}

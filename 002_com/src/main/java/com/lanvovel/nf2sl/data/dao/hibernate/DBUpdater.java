/*
 * Applies a database update script: the resource is read into one string, comment lines and line
 * breaks are removed, and the result is split into statements on unescaped semicolons. Each
 * statement runs either as native SQL or, when it starts with "JAVA:", as an IDataBaseUpdateAction
 * class loaded by name and given the session and the Spring application context. All statements of
 * one script run inside one Hibernate session callback, followed by a flush and a clear.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDBUpdater;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.service.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class DBUpdater extends HibernateCommonDao implements IDBUpdater, ApplicationContextAware {
	private static final String SQL_JAVA_CODE = "JAVA:";

	/**
	 * Passed to every "JAVA:" action, so those actions can reach Spring beans.
	 */
	private ApplicationContext appContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appContext = applicationContext;
	}

	@Override
	public void applyDBUpdate(Resource updateScriptRes) throws IOException {
		logger.info("Apply update " + updateScriptRes.getFilename());
		final String script = readSqlScript(updateScriptRes);
		getHibernateTemplate().execute(session -> executeScript(session, script));
	}

	@Override
	public String readSqlScript(Resource sqlScriptRes) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		try (InputStream input = sqlScriptRes.getInputStream()) {
			IOUtils.copy(input, buf);
		}

		// Removes from each "--" to the end of its line; a "--" on the last line with no newline
		// after it is kept. For example "a;\n  -- note\nb" becomes "a;\n  b" and then "a; b" after
		// whitespace is collapsed.
		String withoutComments = buf.toString().replaceAll("--.*\n", "");
		String withoutEOL = withoutComments.replaceAll("\\s+", " ");

		return withoutEOL;
	}

	@Override
	public Void executeScript(Session session, String script) {
		// split on semicolons that are not escaped with a backslash
		String[] queries = script.split("(?<!\\\\);");

		for (String statement : queries) {
			// For example "insert into T values ('x\;y'); JAVA: some.Class" gives two statements,
			// the first keeping "\;" until it is unescaped for SQL.
			String query = statement.trim();
			if (!query.isEmpty()) {
				if (query.startsWith(SQL_JAVA_CODE)) {
					String className = StringUtils.removeStart(query, SQL_JAVA_CODE).trim();
					try {
						// The class needs a public no-argument constructor. If loading or running
						// it fails, the failure is logged and rethrown, which stops the script;
						// SQL failures are not caught either.
						Class<IDataBaseUpdateAction> theClass = (Class<IDataBaseUpdateAction>) Class.forName(className);
						IDataBaseUpdateAction action = theClass.getConstructor().newInstance();
						action.update(session, appContext);
						logger.info(className + "#update(session, appContext) executed successfully");
					} catch (ClassNotFoundException e) {
						logger.error(className + " not found, DB update failed", e);
						throw new IllegalStateException(className + " not found, DB update failed", e);
					} catch (Exception e) {
						logger.error(className + " update failed: " + e.getMessage(), e);
						throw new IllegalStateException(className + " update failed: " + e.getMessage(), e);
					}
				} else {
					// Escaped semicolons are restored only for SQL statements, after the split has
					// already run.
					query = query.replace("\\;", ";");
					session.createSQLQuery(query).executeUpdate();
				}
			}
		}

		session.flush();
		// Clearing after the flush empties the session's cache of loaded entities once all
		// statements have run.
		session.clear();

		return null;
	}
}

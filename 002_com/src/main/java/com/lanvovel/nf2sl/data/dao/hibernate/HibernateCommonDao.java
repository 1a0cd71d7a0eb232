/*
 * Hibernate DAO base class with shared helpers for reading and writing application properties,
 * detaching entities and running HQL or named queries. Property reads load the row by its code and
 * detach it straight away, so the session does not keep tracking it. Every query helper binds its
 * arguments by position through fillQuery. That method also copies any transaction timeout onto
 * the query. executeWithNewSession runs a callback in a separate session and transaction of its
 * own.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dto.ApplicationProperty;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.SessionFactoryUtils;
import org.springframework.orm.hibernate5.support.HibernateDaoSupport;
import org.springframework.transaction.support.ResourceHolderSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public abstract class HibernateCommonDao extends HibernateDaoSupport {
	/**
	 * Returns null when no property row exists for the code.
	 */
	protected String getProperty(String code) {
		ApplicationProperty prop = getHibernateTemplate().get(ApplicationProperty.class, code);
		if (prop != null) {
			getHibernateTemplate().evict(prop);
			return prop.getValue();
		}
		return null;
	}

	/**
	 * BooleanUtils.toBoolean gives true for text such as "true" or "yes". Null or other text gives
	 * false, the same as a missing row.
	 */
	protected boolean getBooleanProperty(String code) {
		ApplicationProperty prop = getHibernateTemplate().get(ApplicationProperty.class, code);
		if (prop != null) {
			getHibernateTemplate().evict(prop);
			return BooleanUtils.toBoolean(prop.getValue());
		}
		return false;
	}

	protected Integer getIntProperty(String code) {
		ApplicationProperty prop = getHibernateTemplate().get(ApplicationProperty.class, code);
		if (prop != null)
			getHibernateTemplate().evict(prop);
		// NumberUtils.toInt gives 0 for null or unparsable text, so "42" yields 42 while "abc"
		// yields 0, just like a missing property.
		return prop != null ? NumberUtils.toInt(prop.getValue()) : 0;
	}

	/**
	 * A null value deletes the property row instead of storing null.
	 */
	protected void saveProperty(String code, String value) {
		if (value != null)
			saveAndEvict(new ApplicationProperty(code, value));
		else
			deleteProperty(code);
	}

	protected void deleteProperty(String code) {
		// The code is bound to ordinal 0 by fillQuery.
		update("delete ApplicationProperty where code = ?0", code);
	}

	/**
	 * The flush writes the insert or update before the object is detached; evicting first would
	 * discard the pending change.
	 */
	protected void saveAndEvict(Object obj) {
		getHibernateTemplate().executeWithNativeSession(
						(HibernateCallback<Void>) session -> {
							session.saveOrUpdate(obj);
							session.flush();
							session.evict(obj);
							return null;
						});
	}

	/**
	 * The data set's template is detached along with it when one is set.
	 */
	protected void evict(Session session, DataSetDto ds) {
		if (ds != null) {
			session.evict(ds);
			if (ds.getTemplate() != null)
				session.evict(ds.getTemplate());
		}
	}

	protected void evict(Session session, IServiceDto dto) {
		if (dto != null) {
			session.evict(dto);
			// For each watch list, its template and that template's origin template are detached,
			// but not the watch list object itself.
			if (CollectionUtils.isNotEmpty(dto.getWatchLists()))
				for (WatchListDto wl : dto.getWatchLists()) {
					session.evict(wl.getTemplate());
					session.evict(wl.getTemplate().getOriginTemplate());
				}
		}
	}

	/**
	 * Runs the session-based overload inside the session supplied by the HibernateTemplate.
	 */
	protected void evict(final IServiceDto dto) {
		if (dto != null) {
			getHibernateTemplate().executeWithNativeSession(
							(HibernateCallback<Void>) session -> {
								evict(session, dto);
								return null;
							});
		}
	}

	protected void evictAll(Session session, Collection<?> objects) {
		if (CollectionUtils.isNotEmpty(objects))
			for (Object dto : objects)
				session.evict(dto);
	}

	/**
	 * An empty or null collection skips opening the callback entirely.
	 */
	protected void evictAll(final Collection<?> objects) {
		if (CollectionUtils.isNotEmpty(objects)) {
			getHibernateTemplate().executeWithNativeSession(
							(HibernateCallback<Void>) session -> {
								for (Object dto : objects)
									session.evict(dto);
								return null;
							});
		}
	}

	/**
	 * Positional parameters are written ?0, ?1 and so on, and each takes the matching element of
	 * values.
	 */
	protected <T> List<T> find(final String queryString, final Object... values) throws DataAccessException {
		return getHibernateTemplate().executeWithNativeSession(
						(HibernateCallback<List<T>>) session -> (List<T>) buildQuery(session, queryString, values).list());
	}

	/**
	 * Finds by a named query.
	 *
	 * @param queryName The query name
	 * @param values    Optional query parameters
	 */
	protected <T> List<T> findByNamedQuery(final String queryName, final Object... values) {
		return getHibernateTemplate().executeWithNativeSession(session -> {
			Query<?> queryObject = session.getNamedQuery(queryName);
			fillQuery(queryObject, values);
			return (List<T>) queryObject.list();
		});
	}

	protected int update(final String queryString, final Object... values) {
		return getHibernateTemplate().executeWithNativeSession(
						session -> buildQuery(session, queryString, values).executeUpdate());
	}

	private Query<?> buildQuery(final Session session, final String queryString, final Object[] values) {
		Query<?> queryObject = session.createQuery(queryString);
		fillQuery(queryObject, values);
		return queryObject;
	}

	private void fillQuery(Query<?> queryObject, final Object[] values) {
		// When a transactional timeout is registered for this session factory, the remaining
		// seconds are set on the query.
		ResourceHolderSupport sessionHolder = (ResourceHolderSupport)TransactionSynchronizationManager.getResource(
						getSessionFactory());
		if (sessionHolder != null && sessionHolder.hasTimeout()) {
			queryObject.setTimeout(sessionHolder.getTimeToLiveInSeconds());
		}
		if (values != null) {
			// Binds values[i] to ordinal i, so with ("a", 5) ?0 gets "a" and ?1 gets 5.
			for (int i = 0; i < values.length; i++) {
				queryObject.setParameter(i, values[i]);
			}
		}
	}

	/**
	 * Opens a session of its own instead of the one bound to the current thread, so the commit
	 * here does not depend on any surrounding transaction.
	 */
	protected <T> T executeWithNewSession(HibernateCallback<T> action) {
		Session session = getSessionFactory().openSession();
		try {
			Transaction t = session.beginTransaction();
			T ret = null;
			try {
				ret = action.doInHibernate(session);
				session.flush();
				t.commit();
			} catch (HibernateException rt) {
				t.rollback();
				throw rt;
			}
			return ret;
		} finally {
			// The session is closed whether the callback succeeds or fails.
			SessionFactoryUtils.closeSession(session);
		}
	}
}

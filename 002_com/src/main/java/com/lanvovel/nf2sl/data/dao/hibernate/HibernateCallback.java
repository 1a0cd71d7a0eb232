/*
 * Callback interface that runs work against a Hibernate Session and returns a T.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import org.hibernate.Session;

@FunctionalInterface
public interface HibernateCallback<T> {

	T doInHibernate(Session session);
	
}

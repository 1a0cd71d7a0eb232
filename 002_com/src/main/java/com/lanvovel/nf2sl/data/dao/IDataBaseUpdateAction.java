package com.lanvovel.nf2sl.data.dao;

import java.sql.SQLException;

import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

/**
 * Java step of a database update script, named in the script as "JAVA:&lt;class name&gt;".
 */
public interface IDataBaseUpdateAction {

    void update(Session session, ApplicationContext appContext) throws SQLException;
}

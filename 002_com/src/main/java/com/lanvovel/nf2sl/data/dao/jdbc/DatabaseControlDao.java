/*
 * Checks and stops the database through connections obtained with getConnectionNoDBRestart from
 * the injected IDBControlDataSource. stopDatabase calls testDatabase afterwards and treats a
 * failing test as proof that the shutdown worked.
 */
package com.lanvovel.nf2sl.data.dao.jdbc;

import com.lanvovel.nf2sl.data.dao.IDBControlDataSource;
import com.lanvovel.nf2sl.data.dao.IDatabaseControlDao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class DatabaseControlDao implements IDatabaseControlDao {
    
    private static final Log log = LogFactory.getLog(DatabaseControlDao.class);
            
    private IDBControlDataSource dataSource;

    @Required
    public void setDataSource(IDBControlDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns the result of execute on "CALL true", which is true only when the call yields a
     * result set. Any Throwable, including a connection failure, gives false and is logged at
     * debug level.
     */
    @Override
    public boolean testDatabase() {
        try {
            try (
                Connection con = dataSource.getConnectionNoDBRestart();
                CallableStatement st = con.prepareCall("CALL true");
            ) {
                return st.execute();
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("DB test failed: " + e);
            }
        }
        return false;
    }

    @Override
    public void stopDatabase() {
        try {
            try (
                    Connection con = dataSource.getConnectionNoDBRestart();
            ) {
                // An SQLException here is not treated as failure, because the connection can be
                // lost as the database stops; the testDatabase check afterwards decides the
                // outcome.
                try (PreparedStatement st = con.prepareStatement("SHUTDOWN");) {
                    st.execute();
                } catch (SQLException e) {
                    // here DB might be stopped successfully
                    log.debug("DB might be stopped: " + e);
                }
            }
            // A database that still answers the test call means the shutdown failed.
            if (!testDatabase()) {
                log.info("DB shutdown success");
            } else {
                log.error("DB shutdown failed");
            }
        } catch (Throwable e) {
            log.error("DB shutdown failed: " + e);
        }
    }

}

/*
 * Restarts the local database by running a configured command when the data source reports the
 * connection down, then polls until the database answers or 60 seconds pass. The active flag, set
 * by startDatabase and cleared by stopDatabase, keeps onDown from restarting a database that was
 * stopped deliberately. Without a start command, nothing is ever started. startDB, stopDatabase
 * and onDown are synchronized on the instance, so a start and a stop do not overlap.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IDBControlDataSource;
import com.lanvovel.nf2sl.data.dao.IDBListener;
import com.lanvovel.nf2sl.data.dao.IDatabaseControlDao;
import com.lanvovel.nf2sl.service.IDatabaseController;
import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.nf2sl.service.util.ProcessUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Local DB Controller implementation.
 * Starts DB with specified command in case of connection loss
 */
public class DatabaseController implements IDatabaseController, IDBListener
{
    private static final Log log = LogFactory.getLog(DatabaseController.class);

    /** 60 sec */
    private static final long DB_START_TIMEOUT = 60000L;
    /** 1/2 sec */
    private static final long DB_TEST_STEP_MS = 500L;


    // fields
    private final AtomicBoolean active = new AtomicBoolean(true);
    private IDatabaseControlDao dbControlDao;
    private String dbStartCmd;


    @Required
    public void setDbControlDao(IDatabaseControlDao dbControlDao)
    {
        this.dbControlDao = dbControlDao;
    }

    public void setDbStartCmd(String dbStartCmd)
    {
        // A null or empty command is stored as null, which the start paths treat as having no
        // command.
        this.dbStartCmd = StringUtils.isEmpty(dbStartCmd) ? null : dbStartCmd;
    }

    public void setDataSource(IDBControlDataSource dataSource)
    {
        // Registers this controller, so the data source calls onDown when the connection is lost.
        dataSource.setDbListener(this);
    }


    //  DatabaseController

    @Override
    public void startDatabase()
    {
        active.set(true);
        if (dbStartCmd != null)
        {
            startDB();
        }
    }

    @Override
    public synchronized void stopDatabase()
    {
        active.set(false);
        dbControlDao.stopDatabase();
    }


    // general

    private synchronized void startDB()
    {
        // Avoids running the command when the database already answers.
        if(dbControlDao.testDatabase())
        {
            log.info("DB has been already started");
            return;
        }

        try
        {
            // Runtime.exec with a single string splits the command on whitespace, without shell
            // quoting.
            Process p = Runtime.getRuntime().exec(dbStartCmd);

            String out = ProcessUtils.readProcessOutput(p, null);
            if (log.isDebugEnabled())
            {
                log.debug("DB is starting: " + out);
            }

            waitDB();
        }
        catch (IOException e)
        {
            throw new ExecutionException("Error during executing the command: " + e.getMessage(), e);
        }
    }

    private void waitDB()
    {
        // Up to 60000 / 500 = 120 checks spaced 500 ms apart. A timeout only logs a fatal message
        // and throws nothing, so callers carry on.
        for (long i = 0; i < DB_START_TIMEOUT; i += DB_TEST_STEP_MS)
        {
            try
            {
                Thread.sleep(DB_TEST_STEP_MS);
            }
            catch (InterruptedException e)
            {
                log.debug("DB wait interrupted");
                // An interrupt ends the wait early without a further check; the status is kept for callers.
                Thread.currentThread().interrupt();
                break; // mandatory finish
            }
            if (dbControlDao.testDatabase())
            {
                log.info("DB is started");
                return;
            }
        }

        log.fatal("DB hasn't been started yet");
    }


    // IDBListener

    @Override
    public synchronized void onDown()
    {
        // Skipped after stopDatabase or when no start command is configured.
        if (active.get() && dbStartCmd != null)
        {
            startDB();
        }
    }
}

/*
 * Base class for database update actions that work on the data set bound to one service watch
 * list. update(Session, ApplicationContext) looks up IDataSetDao in the Spring context and finds
 * the data set from the subclass's service name and watch list id. It then hands that data set to
 * the subclass's update(dsDao, ds) and does not use the session itself. readDataRecords gives
 * subclasses records parsed from a CSV classpath resource.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.util.CSVUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;

abstract class ServiceDataSetUpdateAction implements IDataBaseUpdateAction {

    protected final Log log = LogFactory.getLog(getClass());

    protected abstract String getServiceName();
    protected abstract int getWatchListId();
    protected abstract String getCsvResource();

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        IDataSetDao dsDao = appContext.getBean(IDataSetDao.class);
        DataSetDto ds = dsDao.getDataSetForService(getServiceName(), getWatchListId());
        // A missing data set is treated as a normal case: the action logs it and changes nothing.
        if (ds == null) {
            log.debug(getServiceName() + " data set not found");
            return;
        }

        log.debug("Data set \"" + ds.getName() + "\" size: " + ds.getTotal());
        update(dsDao, ds);
    }

    protected abstract void update(IDataSetDao dsDao, DataSetDto ds);

    /**
     * Both try levels only log, so I/O and parse errors never reach the caller, who gets whatever
     * the list holds, possibly nothing. A missing resource gives a null stream, and the reader
     * constructor's failure is caught by the inner catch.
     */
    protected List<DataRecordDto> readDataRecords(String resource) {
        List<DataRecordDto> update = new ArrayList<>();
        try (InputStream input = getClassLoader().getResourceAsStream(resource)) {
            try (Reader reader = new InputStreamReader(input, Const.Protocol.CHARSET)) {
                CSVUtils.readDataRecords(reader, update, 0);
                log.debug(resource + ": read " + update.size() + " csv records");
            } catch (Exception e) {
                log.warn(resource + ": csv read failed", e);
            }
        } catch (IOException e) {
            log.warn(resource + ": read failed: " + e);
        }
        return update;
    }

    private ClassLoader getClassLoader() {
        ClassLoader cl;
        try {
            // Falls back to this class's own loader only if reading the context loader throws.
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable ex) {
            cl = getClass().getClassLoader();
        }
        return cl;
    }

}

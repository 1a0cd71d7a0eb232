/*
 * Assigns, replaces and removes data sets on a service's watch lists, and switches watch lists on
 * and off. Subclasses supply lookup, persistence and notification for their own service type.
 * Every change follows the same path: resolve the service and watch list, change the watch list in
 * memory, send an update command to the running server when the subclass allows it, persist the
 * watch list, and then delete any old data set that is no longer assigned anywhere. Commands are
 * sent while holding the connection context lock. They are refused while the server is starting.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IService;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.TemplateUtils;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WatchListAssigner<S extends IService> {
    protected final static Log log = LogFactory.getLog(WatchListAssigner.class);

    protected final IDataSetDao dataSetDao;
    protected final IDataSetService dataSetService;
    protected final IConnectionContext connectionContext;
    protected final IApplicationLogService appLogService;

    protected WatchListAssigner(IDataSetDao dataSetDao, IDataSetService dataSetService,
            IConnectionContext connectionContext, IApplicationLogService appLogService) {
        this.dataSetDao = dataSetDao;
        this.dataSetService = dataSetService;
        this.connectionContext = connectionContext;
        this.appLogService = appLogService;
    }

    protected abstract IConfigurableModule toConfigurableModule(S s);

    protected abstract S findService(long serviceId);

    protected abstract WatchListDto findWatchList(long serviceId, int wlId);

    protected abstract WatchListTemplate findWatchListTemplate(long serviceId, int wlId);

    protected abstract DataSetDto getAssignedDataSet(long serviceId, int watchListId);

    protected abstract void updateWatchList(WatchListDto watchList);

    protected abstract boolean updateCmdAllowed(S s);

    public void importDataRecords(long svcId, int watchListId, InputStream input) throws IOException {
        DataSetDto ds = getAssignedDataSet(svcId, watchListId);
        dataSetService.importDataRecords(ds, input, svcId, watchListId);
    }

    public void updateDataRecords(long svcId, int watchListId, List<DataRecordDto> dataRecords) {
        DataSetDto ds = getAssignedDataSet(svcId, watchListId);
        dataSetService.updateDataRecords(ds, dataRecords);
    }

    /**
     * The data set's id selects the case. Null unassigns the current set, id 0 means a new set
     * that is saved and then assigned, and any other id is rejected so that one saved set is never
     * shared between watch lists.
     */
    public void assignDataSetToWatchList(long serviceId, int watchListId, DataSetDto dataSet) {
        if (dataSet == null) {
            deassignDataSet(serviceId, watchListId);
        } else if (dataSet.getId() == 0) {
            assignNewDataSet(serviceId, watchListId, dataSet);
        } else {
            throw new WatchListException("Data set can't be assigned to several modules or services");
        }
        // After assignment, records of a non-editable set are cleared from the object the caller
        // passed in.
        if (dataSet != null && !dataSet.isEditable()) {
            dataSet.setDataRecords(null);
        }
    }

    /**
     * The set must be unsaved (id 0). The template is attached before records are imported, and
     * the import is expected to give the set an id, because assignDataSet rejects id 0.
     */
    public void assignDataSetStream(long serviceId, int watchListId, DataSetDto ds, InputStream input) throws IOException {
        fillDataSetTemplate(serviceId, watchListId, ds);
        dataSetService.importDataRecords(ds, input, serviceId, watchListId);
        assignDataSet(serviceId, watchListId, ds);
        if (!ds.isEditable()) {
            ds.setDataRecords(null);
        }
        log.info("Data Set created: " + ds.getId());
    }

    private void assignNewDataSet(long serviceId, int watchListId, DataSetDto ds) {
        appLogService.sendUploadProgress(UploadState.START, "ds.progress.upload", ds.getName());

        fillDataSetTemplate(serviceId, watchListId, ds);
        dataSetService.saveOrUpdateDataSet(ds, serviceId, watchListId);
        assignDataSet(serviceId, watchListId, ds);
    }

    private void fillDataSetTemplate(long serviceId, int watchListId, DataSetDto ds) {
        // A saved set here would end up assigned to a second watch list, which
        // assignDataSetToWatchList forbids.
        if (ds.getId() != 0) {
            throw new IllegalArgumentException("Expect new DataSet, but actual is " + ds.getId());
        }
        WatchListTemplate tmpl = findWatchListTemplate(serviceId, watchListId);
        if (tmpl == null) {
            throw new WatchListException("Template not found: mId=" + serviceId + " wlId=" + watchListId);
        }
        ds.setTemplate(tmpl);
    }

    public void deassignDataSet(long serviceId, int watchListId) {
        assignDataSet(serviceId, watchListId, null);
    }

    /**
     * The default forces the change, so the command is sent and the state saved even when the
     * watch list is already in the requested state.
     */
    public void enableWatchList(long serviceId, int watchListId, boolean enable) {
        enableWatchList(serviceId, watchListId, enable, true);
    }

    /**
     * Without force, a watch list that is already in the asked state is left as it is.
     */
    public void enableWatchList(long serviceId, int watchListId, boolean enable, boolean force) {
        S service = getService(serviceId);
        WatchListDto wl = getWatchList(serviceId, watchListId);
        if (!force && wl.isEnabled() == enable) {
            return;
        }
        wl.setEnabled(enable);
        if (wl.getDataSet() != null) {
            // Enabling sends the list with its set as new and no old set. Disabling detaches the
            // set for the command and passes it as the old one, so the server drops its records.
            // The set is then re-attached, so the stored watch list keeps its assignment.
            if (enable) {
                sendUpdateWatchListCmd(service, null, wl);
            } else {
                DataSetDto ds = wl.getDataSet();
                wl.setDataSet(null);
                sendUpdateWatchListCmd(service, ds, wl);
                wl.setDataSet(ds);
            }
        }
        enableWL(service, wl);
        appLogService.saveCtrlLog(LogLevel.INFO, wl.isEnabled() ? "wl.enabled" : "wl.disabled", service.getName(),
                wl.getName());
        notifyWatchListStatusChanged(service, wl);
    }

    protected abstract void enableWL(S s, WatchListDto wl);

    protected abstract void notifyWatchListStatusChanged(S s, WatchListDto wl);

    /**
     * An existing set replaces the current one. Null unassigns, unless the current set has slots.
     * The command is sent before updateWatchList persists, so a command that throws leaves the
     * stored watch list unchanged.
     */
    private void assignDataSet(long serviceId, int watchListId, DataSetDto dataSet) {
        S service = getService(serviceId);
        WatchListDto wl = getWatchList(serviceId, watchListId);

        DataSetDto dsOld = wl.getDataSet();
        log.debug("Updating watch list...");
        if (dataSet != null) {
            if (dataSet.getId() == 0) {
                throw new WatchListException("Unsaved data set: " + dataSet.getName());
            }
            wl.setDataSet(dataSet);
            log.debug("Assign existing data set: " + dataSet.getName());
        } else if (dsOld != null && dsOld.hasSlots()) {
            throw new WatchListException("Data set with slots can't be unassigned manually");
        } else {
            wl.setDataSet(null);
            log.debug("Unassign data set");
        }
        if (wl.isEnabled()) {
            sendUpdateWatchListCmd(service, dsOld, wl);
        } else {
            log.info("Watch list is disabled: " + wl.getName());
        }
        updateWatchList(wl);

        // The old set is deleted only after the watch list is saved without it, and only when no
        // other watch list still uses it.
        if (dsOld != null && !dataSetService.isAssigned(dsOld.getId())) {
            dataSetService.deleteDataSet(dsOld.getId());
        }
        log.info("Watch list updated: " + wl.getName());
    }

    private void sendUpdateWatchListCmd(S service, DataSetDto dataSetOld, WatchListDto wlNew) throws NfiException {
        if (!updateCmdAllowed(service)) {
            return;
        }
        // The first check fails fast without taking the lock. The second, under the lock, catches
        // a server that began starting while the caller waited for it.
        assertNotStarting();
        connectionContext.lock();
        try {
            // When the server is not started, nothing is sent and the change is only persisted.
            if (connectionContext.isStarted()) {
                // Both the old and the new set are loaded with their records before sending, since
                // the command carries both.
                fillDataRecords(dataSetOld);
                fillDataRecords(wlNew.getDataSet());
                try {
                    dataSetService.sendUpdateWatchListCmd(toConfigurableModule(service), dataSetOld, wlNew);
                } catch (IOException e) {
                    log.warn("Watch list update failed", e);
                    throw new WatchListException("Watch list update failed: " + e.getMessage(), e);
                } catch (ConfigurationModificationException e) {
                    log.warn("Service  watch list update failed", e);
                    // This exception is rethrown only when it carries error logs, which are saved
                    // first. Without logs it is only logged as a warning, and assignment and
                    // persistence go on.
                    if (CollectionUtils.isNotEmpty(e.getErrorLogs())) {
                        for (ApplicationLogDto appLog : e.getErrorLogs()) {
                            appLogService.saveAppLog(appLog);
                        }
                        throw e;
                    }
                }
            } else {
                assertNotStarting();
            }
        } finally {
            // Unlocking in finally releases the lock on every path, including the exceptions
            // rethrown above.
            connectionContext.unlock();
        }
    }

    private void fillDataRecords(DataSetDto ds) {
        if (ds != null) {
            dataSetService.fillDataRecords(ds);
        }
    }

    /**
     * Turns a null lookup into EntityNotFoundException, so callers can use the result without a
     * null check.
     */
    private S getService(long id) {
        S service = findService(id);
        if (service == null) {
            throw new EntityNotFoundException("Unknown module: " + id);
        }
        return service;
    }

    private WatchListDto getWatchList(long id, int wlId) {
        WatchListDto wl = findWatchList(id, wlId);
        if (wl == null) {
            throw new EntityNotFoundException("Unknown Watch List: " + wlId);
        }
        return wl;
    }

    public byte[] exportWatchListTemplate(long serviceId, int wlId) {
        WatchListTemplate tmpl = findWatchListTemplate(serviceId, wlId);
        return TemplateUtils.exportWatchListTemplate(tmpl);
    }

    private void assertNotStarting() {
        if (connectionContext.isStarting()) {
            throw new UnexpectedServerStatusException("NFO server is starting, drop data set");
        }
    }
}

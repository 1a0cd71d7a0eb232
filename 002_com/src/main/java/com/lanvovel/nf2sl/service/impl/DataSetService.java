/*
 * Manages data sets, which are tables of string records shaped by a template and consumed by watch
 * lists on policy modules, converter modules and services. A full save checks the name, the
 * template, every cell, duplicates and any module or service validator before the DAO writes
 * anything. It then holds the connection lock and pushes the new records to each enabled watch
 * list bound to the set while the server is started. Incremental changes arrive as SET or other
 * operations, stored beside the records and replayed onto them whenever records are read or
 * exported, or once the stored count passes MAX_EDITABLE_RECORDS. A separate path reads a
 * key=value file under a shared file lock and presents it as a read-only application catalog set
 * with id -1.
 */
package com.lanvovel.nf2sl.service.impl;

import com.google.common.util.concurrent.AtomicDouble;
import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.DataRecordValuesComparator;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.ITemplate;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.SimpleUserDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IDatabaseManager;
import com.lanvovel.nf2sl.service.IWatchListValidator;
import com.lanvovel.nf2sl.service.entity.ConverterModuleProxy;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;
import com.lanvovel.nf2sl.service.entity.WLOperation;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.DataSetNotFoundException;
import com.lanvovel.nf2sl.service.exception.ModuleNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.TemplateDependencyException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.DataRecordItemValidator;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.service.validation.IServiceWatchListValidator;
import com.lanvovel.nf2sl.web.entity.UploadState;
import com.lanvovel.output.KeyValueTokenizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.context.request.RequestContextHolder;

public class DataSetService extends ConnectionAwareService implements IDataSetService {
    private static final Log log = LogFactory.getLog(DataSetService.class);
    /** Log for data set operations. */
    private static final Log dsOpsLog = LogFactory.getLog("dataSetOperations");

    /**
     * Width passed to StringUtils.abbreviate in getUniqueDataSetName; a longer prefix plus base is
     * shortened to this many characters before any numeric suffix is added.
     */
    private static final int MAX_DS_NAME_WIDTH = 100;
    /**
     * Number of records getDataSetLimitRecords loads when getDataSet left the record list
     * unfilled.
     */
    private static final int DS_EDIT_LIMIT = 50;

    /**
     * Native id of the only module that takes the application catalog watch list; getAppIDCatalog
     * also looks the module up by this id.
     */
    private static final int NETWORK_CONVERSTATION_MODULE_ID = 10062;
    /**
     * Id of the module's custom parameter whose value "1" turns the application catalog on.
     */
    private static final int APP_ENABLED_PARAM_ID = 12;
    /**
     * Watch list id after which insertAppIDCatalogWatchList places the catalog entry.
     */
    private static final int APP_ID_INSERT_AFTER_WL_ID = 16;
    /**
     * Seconds that lock() keeps retrying for a shared lock on the catalog file before it throws.
     */
    private static final long APP_ID_FILE_LOCK_TIMEOUT_SEC = 5L;
    /**
     * Relative path that getAppIdFilePath resolves against nfcBinDir.
     */
    private static final String APP_ID_FILE_PATH = "../../logs/app_info.log";
    /**
     * Running estimate of bytes per catalog line, shared by all instances.
     * insertAppIDCatalogWatchList divides the file size by it to show a total without reading the
     * file, and each full read in getAppIDCatalog updates it.
     */
    private static final AtomicDouble avgAppIDRecordSize = new AtomicDouble(130);

    /**
     * Threshold on stored operations: addDataSetOperations keeps appending operation rows until
     * the stored count would pass it, then merges everything into the records. getAppIDCatalog
     * also caps the rows it builds for display at this number.
     */
    public static final int MAX_EDITABLE_RECORDS = 2000;

    /**
     * Collaborators injected through the setters below and used without further checks.
     */
    private IDataSetDao dataSetDao;
    private IPolicyModuleDao policyModuleDao;
    private IConverterModuleDao converterModuleDao;
    private IServicesDao servicesDao;
    private ITemplateDao templateDao;
    private IApplicationLogService appLogService;
    private IDatabaseManager dbManager;
    private ICustomValidatorsService validatorsService;
    /**
     * Base directory for resolving the relative catalog file path in getAppIdFilePath.
     */
    private String nfcBinDir;

    @Override
    public void setDataSetDao(IDataSetDao dataSetDao) {
        this.dataSetDao = dataSetDao;
    }

    @Override
    public void setPolicyModuleDao(IPolicyModuleDao policyModuleDao) {
        this.policyModuleDao = policyModuleDao;
    }

    @Override
    public void setConverterModuleDao(IConverterModuleDao converterModuleDao) {
        this.converterModuleDao = converterModuleDao;
    }

    @Override
    public void setServicesDao(IServicesDao servicesDao) {
        this.servicesDao = servicesDao;
    }

    @Override
    public void setTemplateDao(ITemplateDao templateDao) {
        this.templateDao = templateDao;
    }

    @Override
    public void setApplicationLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Override
    public void setValidatorsService(ICustomValidatorsService validatorsService) {
        this.validatorsService = validatorsService;
    }

    @Required
    public void setDbManager(IDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public void setNfcBinDir(String nfcBinDir) {
        this.nfcBinDir = nfcBinDir;
    }

    @Override
    public List<DataSetDto> getAllDataSets() {
        return dataSetDao.getAllDataSets();
    }

    @Override
    public List<DataSetDto> findDataSets(String name, long templateId) {
        return dataSetDao.findDataSets(name, templateId);
    }

    @Override
    public DataSetDto getDataSet(long id) {
        DataSetDto ds = dataSetDao.getDataSet(id);
        // Records are loaded only for a set that has no slots and is editable. Any other set is
        // returned as the DAO built it, so callers use getDataRecords or getDataSetLimitRecords
        // for its content.
        if (ds != null && !ds.hasSlots() && ds.isEditable()) {
            fillDataRecords(ds);
        }
        return ds;
    }

    @Override
    public DataSetDto getDataSetForService(String svcName, int wlId) {
        return dataSetDao.getDataSetForService(svcName, wlId);
    }

    @Override
    public DataSetDto getDataSetLimitRecords(long id) {
        DataSetDto ds = getDataSet(id);
        if (ds != null) {
            // A set that getDataSet did not fill gets only its first DS_EDIT_LIMIT records; for a
            // 300-record set that is records 0 to 49.
            if (ds.getDataRecords() == null) {
                ds.setDataRecords(dataSetDao.getLimitDataRecords(ds.getId(), 0, DS_EDIT_LIMIT));
            }
            // When the loaded records don't cover the set (for example 50 loaded against a total
            // of 300), the set is marked not editable to signal that the list is partial.
            if (ds.getDataRecords().size() != ds.getTotal()) {
                ds.setEditable(false);
            }
        }
        return ds;
    }

    @Override
    public List<DataRecordDto> getDataRecordsList(long dsId) {
        return dataSetDao.getDataRecords(dsId);
    }

    @Override
    public void fillDataRecords(DataSetDto ds) {
        // An unsaved set (id 0) has nothing stored to load.
        if (ds.getId() == 0) {
            return; // nothing to fill
        }
        // Records that are already filled are kept as they are. Otherwise the stored records are
        // loaded and any pending operations are replayed onto them, so the list shows the current
        // content.
        if (ds.getDataRecords() == null) {
            ds.setDataRecords(dataSetDao.getDataRecords(ds.getId()));
            appendOperations(ds);
        }
    }

    @Override
    public void saveOrUpdateDataSet(DataSetDto dto, long pmId, int wlId) {
        // Only sets without slots are saved through this path; a set with slots is rejected before
        // any validation.
        if (dto.hasSlots()) {
            throw new WatchListException("Data set has slots");
        }
        // A save is refused while the server is starting only when it carries records. A save with
        // null or empty records still proceeds.
        if (dto.getDataRecords() != null && !dto.getDataRecords().isEmpty()) {
            assertNotStarting("NFO server is starting, drop data set");
        }

        int size = (dto.getDataRecords() != null) ? dto.getDataRecords().size() : 0;
        appLogService.sendUploadProgress(UploadState.VALIDATION, "ds.progress.validate", size);
        // Validation runs before anything is written. It may rewrite cells in place, renumbers
        // records from 1 and sets the total. It returns the module validator, if one exists, so
        // its beforeSave hook can run below.
        IWatchListValidator v = validateDataSet(dto, pmId, wlId);

        appLogService.sendUploadProgress(UploadState.DB_SAVE, "ds.progress.save");
        DataSetDto oldDataSet = null;
        List<WatchListDto> wLists = null;
        String msgCode;
        // An update reloads the stored set to copy its internal flag. The old records are fetched
        // only when some watch list uses the set, because only the watch-list push below needs
        // them.
        if (dto.getId() != 0) {
            msgCode = "ds.update";
            oldDataSet = dataSetDao.getDataSet(dto.getId());
            if (oldDataSet == null) {
                throw new IllegalArgumentException("Data set not found: " + dto.getId());
            }
            dto.setInternal(oldDataSet.isInternal());
            wLists = policyModuleDao.findWatchLists(dto.getId(), true);
            if (!wLists.isEmpty()) {
                log.debug("Get previous DataRecords");
                fillDataRecords(oldDataSet);
            }
        } else {
            msgCode = "ds.save";
        }
        setDataSetUser(dto);
        // beforeSave receives the old set (null for a new set) and the validated new set, and runs
        // before the DAO write.
        if (v != null && v.supportBeforeSave()) {
            v.beforeSave(oldDataSet, dto);
        }
        dataSetDao.saveOrUpdateDataSet(dto);

        // The server is updated after the database write. The check for a starting server is
        // repeated, and the connection lock stays held for the whole loop, so every isStarted
        // check reads the state under the lock.
        if (oldDataSet != null) {
            if (CollectionUtils.isNotEmpty(wLists)) {
                assertNotStarting("NFO server is starting, drop data set");
                connectionContext.lock();
                try {
                    boolean decrypted = false;
                    for (WatchListDto wl : wLists) {
                        // Lists are matched by set id again, and disabled lists are skipped.
                        if (wl.getDataSet().getId() == dto.getId() && wl.isEnabled()) {
                            try {
                                if (connectionContext.isStarted()) {
                                    IConfigurableModule confModule;
                                    if (wl.getModule() != null) {
                                        confModule = PolicyModuleProxy.proxy(wl.getModule());
                                    } else if (wl.getService() != null) {
                                        confModule = ServiceProxy.proxy(wl.getService());
                                    } else if (wl.getCvtModule() != null) {
                                        confModule = ConverterModuleProxy.proxy(wl.getCvtModule());
                                    } else {
                                        log.warn("WatchList doesn't have module or service property!");
                                        continue;
                                    }
                                    // Every matched list's data set is given the same new record
                                    // list object, which is why decrypting it once covers all of
                                    // them.
                                    wl.getDataSet().setDataRecords(dto.getDataRecords());
                                    // The shared records are decrypted in place only once.
                                    if (!decrypted) {
                                        decrypted = true;
                                        // The first list goes through sendUpdateWatchListCmd,
                                        // which decrypts the old and new records with the set key.
                                        // wl.isEnabled() is already true here, so oldDataSet is
                                        // always passed. Later lists call the output service
                                        // directly with the same records.
                                        sendUpdateWatchListCmd(confModule, wl.isEnabled() ? oldDataSet : null, wl);
                                    } else {
                                        outputService.updateModuleWatchList(confModule, oldDataSet, wl, false);
                                    }
                                } else {
                                    assertNotStarting("NFO server is starting, drop data set");
                                }
                            } catch (PceConfigurationException e) {
                                throw e;
                            } catch (Exception e) {
                                log.warn("Watch list update failed: " + wl.getName(), e);
                                appLogService.saveCtrlLog(
                                    LogLevel.WARNING,
                                    "wl.update.failed",
                                    getWLModuleName(wl),
                                    wl.getName(),
                                    e.getMessage()
                                );
                            }
                        }
                    }
                } finally {
                    connectionContext.unlock();
                }
            }
            // Stored operations for an existing set are deleted after the save, because the record
            // list just written is taken as the set's full content.
            int cnt = dataSetDao.deleteDataSetOperations(oldDataSet.getId());
            if (cnt > 0) {
                log.debug("Delete " + cnt + " DS operations for " + dto.getName());
            }
        }

        log.info("Save or update data set: " + dto.getName());
        appLogService.saveCtrlLog(LogLevel.INFO, msgCode, dto.getName());
        appLogService.sendRefresh("ds.href");

        // Large objects are purged only after an update, when old data may have been replaced, or
        // when the set is not editable.
        if (oldDataSet != null || !dto.isEditable()) {
            dbManager.deleteUnusedLobs();
        }
    }

    @Override
    public void sendUpdateWatchListCmd(IConfigurableModule module, DataSetDto dataSetOld,
        WatchListDto wlNew) throws IOException {
        sendUpdateWatchListCmd(module, dataSetOld, wlNew, false);
    }

    @Override
    public void sendUpdateWatchListCmd(IConfigurableModule module, DataSetDto dataSetOld,
        WatchListDto wlNew, boolean force) throws IOException {
        // The data set id comes from the new list's set, otherwise from the old set. With neither,
        // only a forced call continues, and then decryption is skipped.
        long dsID = 0;
        if (wlNew.getDataSet() != null) {
            dsID = wlNew.getDataSet().getId();
        } else if (dataSetOld != null) {
            dsID = dataSetOld.getId();
        } else if (!force) {
            throw new WatchListException("Unknown Data Set ID");
        }

        if (dsID != 0) {
            // When the DAO returns no key for the set, both record sets go to the output service
            // unchanged.
            String key = dataSetDao.getDataSetKey(dsID);
            if (key != null) {
                PasswordEncryptor encryptor = new PasswordEncryptor(key);
                ITemplate tmpl = wlNew.getTemplate().getOriginTemplate();
                // A forced update skips decrypting the old set, which may be null on that path.
                if (!force) {
                    encryptor.decryptDataSet(tmpl, dataSetOld);
                }
                encryptor.decryptDataSet(tmpl, wlNew.getDataSet());
            }
        }

        outputService.updateModuleWatchList(module, dataSetOld, wlNew, force);
    }

    @Override
    public DataSetDto saveOrUpdateDataSet(DataSetDto ds, byte[] data) {
        // With no upload, the records already on ds are saved. A non-editable set with id 0 is
        // rejected here.
        if (ArrayUtils.isEmpty(data)) {
            if (!ds.isEditable() && ds.getId() == 0) {
                throw new WatchListException("Long data set can't be cloned");
            }
            saveOrUpdateDataSet(ds, 0, 0);
        } else {
            // With an upload, the bytes are parsed as CSV and replace the set's records before the
            // same full save runs.
            InputStream input = new ByteArrayInputStream(data);
            try {
                importDataRecords(ds, input, 0, 0);
            } catch (IOException e) {
                throw new NfiException("Data set import failed: " + e.getMessage(), e);
            }
        }
        // Non-editable sets are returned with their record list cleared.
        if (!ds.isEditable()) {
            ds.setDataRecords(null);
        }
        return ds;
    }

    @Override
    public boolean isAssigned(long id) {
        return dataSetDao.isAssigned(id);
    }

    @Override
    public byte[] getDataRecords(long dsId) {
        DataSetDto ds = dataSetDao.getDataSet(dsId);
        if (ds == null) {
            throw new DataSetNotFoundException();
        }
        // Pending operations are merged into the stored records and deleted first, because the raw
        // export below reads only the stored records.
        if (ds.getOpsTotal() != 0) {
            mergeDsOperations(ds, Collections.emptyList());
        }

        // When the template yields headers, the output is one CSV header row followed by the
        // stored record bytes unchanged. Otherwise the stored bytes are returned alone.
        String[] headers = TemplateUtils.getTemplateHeaders(ds.getTemplate());
        if (headers != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The printer is closed before toByteArray is read, which flushes the buffered header
            // from the writer into buf.
            try (CSVPrinter csv = new CSVPrinter(new OutputStreamWriter(buf), CSVUtils.CSV_FORMAT)) {
                csv.printRecord((Object[]) headers);
            } catch (IOException e) {
                throw new NfiException("Watch list export failed: " + e.getMessage(), e);
            }
            byte[] data = dataSetDao.getRawDataRecords(dsId);
            return ArrayUtils.addAll(buf.toByteArray(), data);
        }
        return dataSetDao.getRawDataRecords(dsId);
    }

    @Override
    public String getUniqueDataSetName(Object prefix, String base) {
        // For example, prefix 7 and base "List" give "7: List". If that name is taken, "7: List
        // (1)" is tried, then "7: List (2)", until the DAO reports no duplicate. The suffix is
        // added after abbreviation, so the result can exceed MAX_DS_NAME_WIDTH by the suffix
        // length.
        prefix = prefix != null ? prefix + ": " : "";
        base = StringUtils.abbreviate(prefix + base, MAX_DS_NAME_WIDTH);
        String name = base;
        int i = 1;
        while (dataSetDao.hasDuplicateName(name)) {
            name = base + " (" + i + ")";
            i++;
        }
        return name;
    }

    @Override
    public void deleteDataSet(long id) {
        String name = dataSetDao.deleteDataSet(id);
        // A null name means another request already deleted the set, so cleanup, logging and
        // refresh are skipped.
        if (name != null) {
            policyModuleDao.deleteUnusedWatchListTemplates();
            log.info("Data set deleted: " + name);
            appLogService.saveCtrlLog(LogLevel.INFO, "ds.delete", name);
            appLogService.sendRefresh("ds.href");
            dbManager.deleteUnusedLobs();
        } else {
            log.info("Concurrent deletion, data set " + id + " already deleted.");
        }
    }

    @Override
    public void deleteUnusedDataSets() {
        int deleted = dataSetDao.deleteUnusedDataSets();
        // The client refresh and the large-object purge run only when at least one set was
        // deleted.
        if (deleted > 0) {
            appLogService.sendRefresh("ds.href");
            dbManager.deleteUnusedLobs();
        }
    }

    private void validateDSName(DataSetDto dto) {
        if (dataSetDao.hasDuplicateName(dto)) {
            throw new IllegalArgumentException("Data Set with the same name already exists");
        }
    }

    private IWatchListValidator validateDataSet(DataSetDto dto, long pmId, int wlId) {
        validateDSName(dto);
        // Both template ids must be non-zero. The field list used below comes from the template
        // loaded by the DAO, not from the DTO.
        if (dto.getTemplate() == null || dto.getTemplate().getDtoId() == 0 || dto.getTemplate().getId() == 0) {
            throw new IllegalArgumentException("Data Set template is not provided");
        }
        TemplateDto tmpl = templateDao.getTemplateById(dto.getTemplate().getId());
        if (tmpl == null) {
            throw new IllegalArgumentException("Template not found: " + dto.getTemplate().getId());
        }

        // An existing set that a watch list uses with another template can't be saved under a
        // different template.
        if (dto.getId() != 0 &&
            dataSetDao.hasWatchListAssigneeWithDifferentTemplate(dto.getId(), dto.getTemplate().getId())) {

            throw new TemplateDependencyException(
                "Data Set is already assigned to Watch List with different template and can't be updated"
            );
        }

        // With no record list, the total becomes 0 and no duplicate check or custom validator
        // runs.
        if (dto.getDataRecords() == null) {
            log.debug("DataRecords list is null");
            dto.setTotal(0);
            return null;
        }
        CSVUtils.removeHeaders(dto);
        int i = 1;
        String[] values;
        DataRecordItemValidator validator = DataRecordItemValidator.getInstance();
        validator.matchTypeAndLength(tmpl.getFields());

        // Each record must have exactly as many fields as the template. Cells may be normalized in
        // place, and records are renumbered 1..n; these are the numbers that duplicate and cell
        // errors report.
        for (DataRecordDto rec : dto.getDataRecords()) {
            if (tmpl.getFields().size() != rec.getSize()) {
                throw new IllegalArgumentException("Record " + i + " has unexpected fields count");
            }
            values = validateValues(tmpl, i, rec.getStringValues());
            if (values != null) {
                rec.setStringValues(values);
            }
            rec.setId(i++);
        }

        // The duplicate check runs after normalization, so " 42" and "42" count as the same value.
        validateDuplicate(dto);
        IWatchListValidator custValidator = customDSValidate(dto, pmId, wlId);
        // The total is set only after every check has passed.
        dto.setTotal(dto.getDataRecords().size());
        return custValidator;
    }

    private void validateDuplicate(DataSetDto dto) {
        DataRecordValuesComparator cmp = new DataRecordValuesComparator();
        // A copy is sorted with the values comparator so equal records sit next to each other. One
        // pass comparing neighbours with equals then finds duplicates, and the first pair aborts
        // with both record ids.
        DataRecordDto[] records = dto.getDataRecords().toArray(new DataRecordDto[dto.getDataRecords().size()]);
        Arrays.sort(records, cmp);
        DataRecordDto prev = null;
        for (DataRecordDto rec : records) {
            if (prev != null && prev.equals(rec)) {
                onDuplicateLines(prev, rec);
            }
            prev = rec;
        }
    }

    private void onDuplicateLines(DataRecordDto rec1, DataRecordDto rec2) {
        throw new IllegalArgumentException("Duplicate lines: " + rec1.getId() + " and " + rec2.getId());
    }

    private IWatchListValidator customDSValidate(DataSetDto dto, long pmId, int wlId) {
        // An explicit owner id is tried as a policy module, then as a converter module, then as a
        // service. The first match decides which validator runs; only the module path returns a
        // validator.
        if (pmId != 0) {
            Integer moduleId = policyModuleDao.getNativeIdById(pmId);
            if (moduleId == null) {
                moduleId = converterModuleDao.getNativeIdById(pmId);
            }
            if (moduleId != null) {
                return validateModuleWL(dto, moduleId, wlId);
            } else {
                String svcIntName = servicesDao.getServiceInternalName(pmId);
                if (svcIntName != null) {
                    validateSvcWL(dto, svcIntName, wlId);
                }
            }
        } else if (dto.getId() != 0) {
            // For an existing set with no owner id, every watch list using it is validated. The
            // validator returned is whatever the last module-bound list produced, which may be
            // null.
            List<WatchListDto> wLists = policyModuleDao.findWatchLists(dto.getId(), false);
            if (CollectionUtils.isNotEmpty(wLists)) {
                IWatchListValidator v = null;
                for (WatchListDto wl : wLists) {
                    if (wl.getModule() != null) {
                        v = validateModuleWL(dto, wl.getModule().getModuleId(), wl.getId());
                    } else if (wl.getCvtModule() != null) {
                        v = validateModuleWL(dto, wl.getCvtModule().getModuleId(), wl.getId());
                    }
                    if (wl.getService() != null) {
                        validateSvcWL(dto, wl.getService().getInternalName(), wl.getId());
                    }
                }
                return v;
            }
        } else {
            log.info("New data set, but moduleId and wlId aren't provided");
        }
        return null;
    }

    private IWatchListValidator validateModuleWL(DataSetDto ds, int mId, int wlId) {
        // Returns the validator so the caller can run its beforeSave hook later, or null when none
        // is registered for this module and list.
        IWatchListValidator v = validatorsService.getWLValidator(mId, wlId);
        if (v != null) {
            if (log.isTraceEnabled()) {
                log.trace(v.getClass().getName() + " validating " + mId + ", " + wlId);
            }
            v.validate(ds);
            return v;
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Validator not found " + mId + ", " + wlId);
            }
            return null;
        }
    }

    private void validateSvcWL(DataSetDto ds, String svcIntName, int wlId) {
        // Service validators have no beforeSave hook here, so nothing is returned.
        IServiceWatchListValidator v = validatorsService.getServiceWLValidator(svcIntName, wlId);
        if (v != null) {
            if (log.isTraceEnabled()) {
                log.trace(v.getClass().getName() + " validating " + svcIntName + ", " + wlId);
            }
            v.validate(ds);
        } else if (log.isTraceEnabled()) {
            log.trace("Validator not found " + svcIntName + ", " + wlId);
        }
    }

    @Override
    public DataSetDto updateDataSet(long dsId, String name, InputStream input, List<DataRecordDto> dataRecords)
            throws IOException {

        DataSetDto dto = dataSetDao.getDataSet(dsId);
        if (dto == null) {
            throw new DataSetNotFoundException();
        }
        // A rename is stored at once after the duplicate-name check, even when no records follow.
        if (StringUtils.isNotEmpty(name) && !StringUtils.equals(name, dto.getName())) {
            dto.setName(name);
            validateDSName(dto);
            dataSetDao.updateDataSetName(dto);
            appLogService.sendRefresh("ds.href");
        }
        // An upload stream and a record list each trigger a full save. If both are given, the list
        // is saved last and its content wins.
        if (input != null) {
            importDataRecords(dto, input, 0, 0);
        }
        if (dataRecords != null) {
            updateDataRecords(dto, dataRecords);
        }
        if (!dto.isEditable()) {
            dto.setDataRecords(null);
        }
        return dto;
    }

    @Override
    public void updateDataRecords(long dsId, List<DataRecordDto> dataRecords) {
        DataSetDto dto = dataSetDao.getDataSet(dsId);
        updateDataRecords(dto, dataRecords);
    }

    @Override
    public void updateDataRecords(DataSetDto ds, List<DataRecordDto> dataRecords) {
        if (ds == null) {
            throw new DataSetNotFoundException();
        }
        // The set must already be stored. The given list replaces all records and goes through the
        // full validate, save and push path with no owner module.
        if (ds.getId() == 0) {
            throw new IllegalArgumentException("Data set doesn't have id");
        }
        if (log.isDebugEnabled()) {
            log.debug("Update data records: " + ds.getName());
        }
        appLogService.sendUploadProgress(UploadState.START, "ds.progress.upload", ds.getName());
        ds.setDataRecords(dataRecords);
        saveOrUpdateDataSet(ds, 0, 0);
    }

    @Override
    public void importDataRecords(long dsId, InputStream input) throws IOException {
        DataSetDto dto = dataSetDao.getDataSet(dsId);
        importDataRecords(dto, input, 0, 0);
    }

    @Override
    public void importDataRecords(DataSetDto ds, InputStream input, long moduleId, int wlId)
            throws IOException {

        if (ds == null) {
            throw new DataSetNotFoundException();
        }
        appLogService.sendUploadProgress(UploadState.START, "ds.progress.upload", ds.getName());

        log.debug("Starting import data records: " + ds.getName());
        List<DataRecordDto> records = new ArrayList<>();
        // InputStreamReader uses the platform default charset. Closing the reader also closes the
        // caller's stream.
        try (Reader reader = new InputStreamReader(input)) {
            CSVUtils.readDataRecords(reader, records, 0);
        }
        log.debug("Read " + records.size() + " data records");
        ds.setDataRecords(records);
        // The slot count is reset to 0 before the save, since saveOrUpdateDataSet rejects sets
        // that have slots.
        ds.setSlotCount(0);
        saveOrUpdateDataSet(ds, moduleId, wlId);
        log.debug("Data records import finished");
    }

    @Override
    public void exportDataRecords(long dsId, OutputStream output) throws IOException {
        // Writes the same bytes as getDataRecords, so pending operations are merged first and the
        // header row is included.
        byte[] raw = getDataRecords(dsId);
        IOUtils.write(raw, output);
    }

    @Override
    public void addDataSetOperations(
        IConfigurableModule module,
        WatchListDto wl,
        DataSetDto ds,
        List<DataSetOps> operations
    ) {
        // Precondition: the set's records are not loaded, because operations are stored or merged
        // without using an in-memory list. The assert fires only when assertions are enabled.
        assert (ds.getDataRecords() == null);
        if (!wl.isEnabled()) {
            throw new WatchListException("WatchList is disabled");
        }

        List<DataSetOpsDto> allOps = null;
        List<DataSetOpsDto> opDtos = new ArrayList<>(operations.size());
        // Each SET adds one to the total and any other operation subtracts one; two SETs and one
        // removal give +1. The counts are not checked against the actual records at this point.
        int delta = operationsToDtos(ds, operations, opDtos);
        ds.setTotal(ds.getTotal() + delta);
        ds.setOpsTotal(ds.getOpsTotal() + opDtos.size());
        setDataSetUser(ds);

        // While the stored operations stay within MAX_EDITABLE_RECORDS, only the new ones are
        // appended. Past that, stored and new operations are replayed into the records and
        // cleared; for example, 1990 stored plus 20 new gives 2010, so a merge runs.
        if (ds.getOpsTotal() <= MAX_EDITABLE_RECORDS) {
            dataSetDao.saveDataSetOperations(ds, opDtos);
            log.debug("Save " + opDtos.size() + " DS operations");
        } else {
            allOps = mergeDsOperations(ds, opDtos);
        }

        // The database is changed before the server push, so a ConfigurationModificationException
        // leaves the stored change in place. The operations are written to the operations log for
        // diagnosis and the exception is rethrown.
        try {
            sendOperationsToNFOServer(module, wl, ds, opDtos);
        } catch (ConfigurationModificationException e) {
            dsOpsLog.warn(e.getMessage());
            if (allOps != null) {
                dsOpsLog.info("All operations:");
                logDataSetOperations(allOps);
            } else {
                List<DataSetOpsDto> ops = dataSetDao.getDataSetOperations(ds.getId());
                if (!ops.isEmpty()) {
                    dsOpsLog.info("Previous operations:");
                    logDataSetOperations(ops);
                }
                dsOpsLog.info("New operations");
                logDataSetOperations(opDtos);
            }
            throw e;
        }

        log.info("DataSet is updated: total=" + ds.getTotal() + " ops=" + ds.getOpsTotal());
        appLogService.sendRefresh("ds.href");
    }

    private List<DataSetOpsDto> mergeDsOperations(DataSetDto ds, List<DataSetOpsDto> opDtos) {
        log.debug("Merge DS operations");
        // Stored operations come first and the new ones follow, so the replay keeps arrival order.
        List<DataSetOpsDto> allOps = dataSetDao.getDataSetOperations(ds.getId());
        allOps.addAll(opDtos);

        if (ds.getDataRecords() != null) {
            log.warn("DataSet with records, expected null");
        }
        // The stored records replace any records already on the set before the replay.
        ds.setDataRecords(dataSetDao.getDataRecords(ds.getId()));
        applyOperations(ds, allOps);

        int cnt = dataSetDao.deleteDataSetOperations(ds.getId());
        // The new operations were never stored, so the deleted count should equal the ops total
        // minus the new ones. A mismatch is only logged.
        if (cnt != ds.getOpsTotal() - opDtos.size()) {
            log.warn("Unexpected DS operations deleted: "
                + cnt + ", expected " + (ds.getOpsTotal() - opDtos.size()));
        } else if (log.isTraceEnabled()) {
            log.trace("Delete " + cnt + " DS operations");
        }
        // The merged records are saved as the set's content, unused large objects are purged, and
        // every operation is returned for logging.
        dataSetDao.saveOrUpdateDataSet(ds);
        dbManager.deleteUnusedLobs();
        return allOps;
    }

    private int operationsToDtos(DataSetDto ds, List<DataSetOps> operations, List<DataSetOpsDto> opDtos) {
        int delta = 0;
        ITemplate tmpl = ds.getTemplate();
        DataRecordItemValidator validator = DataRecordItemValidator.getInstance();
        validator.matchTypeAndLength(tmpl.getFields());

        int i = 1;
        for (DataSetOps op : operations) {
            // Every operation must have as many values as the template has fields; the error
            // counts operations from 1.
            if (tmpl.getFields().size() != op.getValues().length) {
                throw new IllegalArgumentException(
                    "DataSet operation " + i + " has unexpected fields count");
            }
            // validateValues rewrites cells of op.getValues() in place, so the DTO built below
            // receives the normalized values even though the return value is ignored.
            validateValues(tmpl, i++, op.getValues());
            // An operation with no type is treated as SET.
            WLOperation wlOp = op.getOperation() != null ? op.getOperation() : WLOperation.SET;
            if (wlOp == WLOperation.SET) {
                delta++;
            } else {
                delta--;
            }
            // The operation type is stored as its enum ordinal in a byte, which applyOperations
            // compares against SET.ordinal().
            opDtos.add(new DataSetOpsDto(op.getId(), ds.getId(), op.getValues(), (byte) wlOp.ordinal()));
        }
        return delta;
    }

    private void sendOperationsToNFOServer(IConfigurableModule module, WatchListDto wl,
        DataSetDto ds, List<DataSetOpsDto> opDtos) throws ConfigurationModificationException {

        // A disabled module gets no push, but the stored operations remain.
        if (!module.isEnabled()) {
            return;
        }
        // A starting server is rejected before the lock and again under it if the server is not
        // started. A stopped server skips the push without an error.
        assertNotStarting("NFO server is starting, drop data set operations");
        connectionContext.lock();
        try {
            if (connectionContext.isStarted()) {
                try {
                    outputService.sendWatchListOps(module, wl, opDtos);
                } catch (IOException e) {
                    log.warn("DataSet update failed: " + ds.getName(), e);
                    appLogService.saveCtrlLog(
                        LogLevel.WARNING,
                        "wl.update.failed",
                        getWLModuleName(wl),
                        ds.getName(),
                        e.getMessage()
                    );
                    throw new WatchListException("NFO Server I/O exception: " + e, e);
                }
            } else {
                assertNotStarting("NFO server is starting, drop data set operations");
            }
        } finally {
            connectionContext.unlock();
        }
    }

    private void appendOperations(DataSetDto ds) {
        // A zero ops total skips the DAO query entirely.
        if (ds.getOpsTotal() == 0) {
            log.trace("No DataSet operations to be appended");
            return;
        }
        List<DataSetOpsDto> operations = dataSetDao.getDataSetOperations(ds.getId());
        // When the ops total is non-zero but no stored operations are found, the records are left
        // as loaded.
        if (CollectionUtils.isEmpty(operations)) {
            log.warn("DataSetOps is empty, expected " + ds.getOpsTotal());
            return;
        }
        applyOperations(ds, operations);
    }

    private static void applyOperations(DataSetDto ds, List<DataSetOpsDto> operations) {
        if (ds.getOpsTotal() != operations.size()) {
            log.warn("Unexpected DS operations size: " + operations.size()
                + " expected " + ds.getOpsTotal());
        }
        int size = ds.getTemplate().getFields().size();
        Comparator<DataRecordDto> cmp = new DataRecordValuesComparator();
        // The records sit in a TreeSet ordered by the values comparator, so a SET adds a record
        // only when no equal record exists, and any other operation removes the equal record. A
        // SET of an existing row counts as a duplicate; a removal of a missing row counts as not
        // found.
        Set<DataRecordDto> records = new TreeSet<>(cmp);
        records.addAll(ds.getDataRecords());

        int setCnt = 0;
        int unsetCnt = 0;
        List<DataSetOpsDto> duplicateOps = new ArrayList<>();
        List<DataSetOpsDto> notFoundOps = new ArrayList<>();
        for (DataSetOpsDto op : operations) {
            DataRecordDto rec = new DataRecordDto(size, op.getValues());
            if (op.getOperation() == WLOperation.SET.ordinal()) {
                if (records.add(rec))
                    setCnt++;
                else
                    duplicateOps.add(op);
            } else {
                if (records.remove(rec))
                    unsetCnt++;
                else
                    notFoundOps.add(op);
            }
        }
        int duplicateCnt = duplicateOps.size();
        int notFoundCnt = notFoundOps.size();
        if (duplicateCnt > 0) {
            dsOpsLog.warn("Duplicate operations");
            logDataSetOperations(duplicateOps);
            duplicateOps.clear();
        }
        if (notFoundCnt > 0) {
            dsOpsLog.warn("Not found operations");
            logDataSetOperations(notFoundOps);
            notFoundOps.clear();
        }
        // The resulting list is in comparator order, not the stored order.
        ds.setDataRecords(new ArrayList<>(records));
        if (log.isDebugEnabled()) {
            log.debug("Apply DataSet operations: set " + setCnt
                + ", unset " + unsetCnt
                + ", duplicate " + duplicateCnt
                + ", notFound " + notFoundCnt
            );
        }
        // When the stored total disagrees with the replayed count, the total is corrected to the
        // actual count and all operations are logged.
        if (ds.getTotal() != ds.getDataRecords().size()) {
            log.warn("Inconsistent data records total value: expected " + ds.getTotal()
                + ", actual: " + ds.getDataRecords().size() + ", ops: " + operations.size()
            );
            ds.setTotal(ds.getDataRecords().size());
            logDataSetOperations(operations);
        }
    }

    private static void logDataSetOperations(List<DataSetOpsDto> operations) {
        // Lists of 4000 or more operations are formatted and logged on a new thread, so the caller
        // doesn't wait while the text is built.
        if (operations.size() < 4000) {
            logDSOps(operations);
        } else {
            new Thread(() -> logDSOps(operations)).start();
        }
    }

    private static void logDSOps(List<DataSetOpsDto> operations) {
        try {
            StringBuilder buf = new StringBuilder();
            for (DataSetOpsDto op : operations) {
                appendOperation(buf, op);
            }
            // Drops the trailing newline left by the last operation.
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
            }
            dsOpsLog.info(buf);
        } catch (Throwable e) {
            dsOpsLog.warn("DS ops log failed", e);
        }
    }

    private static void appendOperation(StringBuilder buf, DataSetOpsDto op) {
        try {
            // Writes "id op " and then each zero-terminated value followed by a comma, and turns
            // the final comma into a newline. For example, values a\0b\0 with id 5 and op 0 give
            // "5 0 a,b\n"; an empty value adds only a comma, and bytes after the last zero are not
            // written.
            buf.append(op.getId()).append(' ').append(op.getOperation()).append(' ');
            int offset = 0;
            byte[] values = op.getValues();
            for (int i = 0; i < values.length; i++) {
                if (values[i] == 0) {
                    if (offset != i) {
                        buf.append(ASCIIUtils.decode(values, offset, i - offset));
                    }
                    buf.append(',');
                    offset = i + 1;
                }
            }
            buf.setCharAt(buf.length() - 1, '\n');
        } catch (Throwable e) {
            dsOpsLog.warn(e);
        }
    }

    private void setDataSetUser(DataSetDto dto) {
        // Inside an HTTP request, the current user is recorded. Outside one, RequestContextHolder
        // returns null attributes and the admin user is used.
        if (RequestContextHolder.getRequestAttributes() != null) {
            dto.setUser(DtoUtils.toSimpleUser(user));
        } else {
            dto.setUser(DtoUtils.getAdmin());
        }
    }

    private static String[] validateValues(ITemplate tmpl, int rowIdx, String[] values) {
        DataRecordItemValidator validator = DataRecordItemValidator.getInstance();
        int j = 0;
        boolean changed = false;
        boolean comment = false;

        // A comment-marked row is uncommented for validation and marked again afterwards, so the
        // marker doesn't take part in the type checks.
        if (WatchListUtils.isComment(values)) {
            comment = true;
            WatchListUtils.uncomment(values);
        }
        for (TemplateField fld : tmpl.getFields()) {
            String valOld = values[j];
            String valFmt = valOld;
            if (valFmt != null) {
                valFmt = valFmt.trim();
            }
            try {
                // The field type's visitor validates the trimmed cell and returns its formatted
                // value; any exception becomes an error that names the row and the 1-based column.
                valFmt = (String) fld.getField().getType().accept(validator, new DataRecordItem(fld, valFmt));
            } catch (Exception e) {
                // Password cells are masked in the error message so the value isn't echoed back.
                if (fld.getField().getType() instanceof TmplPasswordFieldTypeDto) {
                    valFmt = "**********";
                }
                throw new IllegalArgumentException(
                    String.format(
                        "Invalid cell value \"%s\" (row %d, column %d): %s",
                        valFmt, rowIdx, j + 1, e.getMessage()
                    ),
                    e
                );
            }
            // Values are compared by reference, so any new string, including one returned by trim,
            // counts as a change; " 42" trimmed to "42" is written back.
            if (valOld != valFmt) {
                values[j] = valFmt;
                changed = true;
            }
            j++;
        }
        if (comment) {
            WatchListUtils.comment(values);
        }
        // Returns the same, already updated array when any cell changed, otherwise null, so the
        // caller can skip setStringValues.
        return changed ? values : null;
    }

    private static String getWLModuleName(WatchListDto wl) {
        // Returns the name of the first owner present, checked in the order module, service,
        // agent, converter module, or null if none is set.
        if (wl.getModule() != null) {
            return wl.getModule().getName();
        }
        if (wl.getService() != null) {
            return wl.getService().getName();
        }
        if (wl.getAgent() != null) {
            return wl.getAgent().getName();
        }
        if (wl.getCvtModule() != null) {
            return wl.getCvtModule().getName();
        }
        return null;
    }

    private void assertNotStarting(String msg) {
        // Blocks changes only while the server is starting; a stopped or started server passes.
        if (connectionContext.isStarting()) {
            throw new UnexpectedServerStatusException(msg);
        }
    }

    /** Add watch list with Application ID catalog to policy module DTO. */
    @Override
    public void insertAppIDCatalogWatchList(PolicyModuleDto module) {
        if (module.getModuleId() != NETWORK_CONVERSTATION_MODULE_ID) {
            throw new IllegalArgumentException("Unexpected module: " + module.getModuleId());
        }
        if (module.getWatchLists() == null) {
            throw new IllegalArgumentException("No watch lists");
        }
        // The catalog list uses id -1 and the fixed seven-column string template. It is enabled
        // exactly when the enable parameter's value is "1", and getParameterById throws when that
        // parameter is missing.
        WatchListDto appIdWL = new WatchListDto(-1, "Application Collector", buildAppIDCatalogTemplate());
        CustomParameterDto appIdEnabled = getParameterById(module, APP_ENABLED_PARAM_ID);
        appIdWL.setEnabled("1".equals(appIdEnabled.getValue()));

        // No data set is attached when the file is missing or can't be read. Otherwise the total
        // is estimated from the file size, e.g. 13,000 bytes at 130 bytes per line gives 100.
        Path path = getAppIdFilePath();
        if (Files.isRegularFile(path)) {
            try {
                long size = Files.size(path);
                FileTime time = Files.getLastModifiedTime(path);
                DataSetDto ds = new DataSetDto(-1L);
                ds.setTotal((int) Math.round(size / avgAppIDRecordSize.get()));
                ds.setName(module.getModuleId() + ": " + appIdWL.getName());
                ds.setModifiedDate(Date.from(time.toInstant()));
                ds.setUser(buildAppIdCatalogUser());
                appIdWL.setDataSet(ds);
            } catch (IOException e) {
                log.warn("Application Collector read failed", e);
            }
        }

        // i ends one past the matching list, so the catalog is inserted right after it with a
        // position one greater. With no match, i equals the list size and the catalog is appended
        // at the end.
        int i = 0;
        for (WatchListDto wl : module.getWatchLists()) {
            i++;
            if (wl.getId() == APP_ID_INSERT_AFTER_WL_ID) {
                appIdWL.setPosition(wl.getPosition() + 1);
                break;
            }
        }
        module.getWatchLists().add(i, appIdWL);
    }

    @Override
    public DataSetDto getAppIDCatalog() {
        List<DataRecordDto> records = new ArrayList<>();
        // Rows that DataRecordDto rejects are logged and skipped. At most MAX_EDITABLE_RECORDS
        // lines become rows, while the total still counts every non-empty line.
        DataSetDto ds = getAppIDCatalog(row -> {
            try {
                records.add(new DataRecordDto(row.toArray(new String[0])));
            } catch (Exception e) {
                log.warn("Application Catalog invalid record: " + row + ". Exception: " + e);
            }
        }, MAX_EDITABLE_RECORDS);

        ds.setTemplate(buildAppIDCatalogTemplate());
        ds.setDataRecords(records);
        ds.setUser(buildAppIdCatalogUser());
        return ds;
    }

    @Override
    public byte[] getAppIDCatalogCsv() {
        String[] headers = TemplateUtils.getTemplateHeaders(buildAppIDCatalogTemplate());
        if (headers == null) {
            throw new WatchListException("Application Collector no headers");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (CSVPrinter csv = new CSVPrinter(new OutputStreamWriter(buf), CSVUtils.CSV_FORMAT)) {
            csv.printRecord((Object[]) headers);
            // Rows stream straight into the printer with no limit. A print failure inside the
            // lambda is wrapped in an unchecked WatchListException because Consumer can't throw
            // IOException.
            getAppIDCatalog(row -> {
                try {
                    csv.printRecord(row);
                } catch (IOException e) {
                    throw new WatchListException("CSV print failed: " + e.getMessage(), e);
                }
            }, Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new NfiException("Application Collector read failed: " + e.getMessage(), e);
        }
        // buf is read only after the printer is closed, so all buffered output has been flushed.
        return buf.toByteArray();
    }

    private DataSetDto getAppIDCatalog(Consumer<List<String>> rowConsumer, int limit) {
        PolicyModuleDto module = policyModuleDao.getModuleByNativeModuleId(NETWORK_CONVERSTATION_MODULE_ID);
        if (module == null) {
            throw new ModuleNotFoundException();
        }
        // Reading is refused unless the module's enable parameter is "1"; a missing parameter
        // throws from getParameterById.
        CustomParameterDto appIdEnabled = getParameterById(module, APP_ENABLED_PARAM_ID);
        if (!"1".equals(appIdEnabled.getValue())) {
            throw new CustomParameterException(
                "To view the Application Collector, set the Cross-device application enrichment flag" +
                " in the configuration parameters."
            );
        }
        Path path = getAppIdFilePath();
        StringBuilder content = new StringBuilder();
        FileTime modifiedTime;
        long fileSize;
        // The shared lock is held while the modification time, size and content are read, so all
        // three describe the same file state. The lock and the channel are released in reverse
        // order.
        try (
            FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
            FileLock lock = lock(channel, APP_ID_FILE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)
        ) {
            modifiedTime = Files.getLastModifiedTime(path);
            fileSize = Files.size(path);
            // ISO-8859-1 maps each byte to exactly one char, so decoding in 8 KB chunks can't
            // split a character.
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            while (channel.read(buffer) > 0) {
                buffer.flip();
                content.append(new String(buffer.array(), 0, buffer.limit(), StandardCharsets.ISO_8859_1));
                buffer.clear();
            }
        } catch (IOException | InterruptedException e) {
            throw new WatchListException("Application Collector read failed. " + ExceptionUtils.getMessage(e));
        }

        AtomicInteger total = new AtomicInteger();
        content.toString().lines().forEach(line -> {
            if (StringUtils.isEmpty(line)) {
                return;
            }
            // total counts every non-empty line, but only the first limit lines reach the
            // consumer.
            if (total.getAndIncrement() >= limit) {
                return;
            }
            List<String> values = new ArrayList<>();
            // Only values whose key is non-empty and whose value is present are kept, in line
            // order. The keys themselves are dropped, so columns follow the order of pairs in each
            // line.
            KeyValueTokenizer kvTokenizer = new KeyValueTokenizer(line);
            String key;
            while ((key = kvTokenizer.nextKey()) != null) {
                String val = kvTokenizer.nextValue();
                if (!key.isEmpty() && val != null) {
                    values.add(val);
                }
            }
            if (!values.isEmpty()) {
                rowConsumer.accept(values);
            }
        });
        // Updates the shared per-line estimate, e.g. 26,000 bytes over 200 lines gives 130.0. The
        // update is skipped when no lines were counted or the size doesn't exceed the count.
        if (total.get() > 0 && fileSize > total.get()) {
            avgAppIDRecordSize.set((double) fileSize / (double) total.get());
        }
        // A pseudo set with id -1 carries only the date and total; the callers add the records,
        // template and user.
        DataSetDto ds = new DataSetDto();
        ds.setId(-1);
        ds.setModifiedDate(Date.from(modifiedTime.toInstant()));
        ds.setTotal(total.get());
        return ds;
    }

    @Override
    public Path getAppIdFilePath() {
        Path path = Paths.get(APP_ID_FILE_PATH);
        // A relative path is resolved against nfcBinDir and normalized; with nfcBinDir "/a/b/c" it
        // becomes "/a/logs/app_info.log".
        if (!path.isAbsolute()) {
            path = Paths.get(nfcBinDir).resolve(path).normalize();
        }
        return path;
    }

    private static CustomParameterDto getParameterById(ModuleDto dto, int paramId) {
        // Linear search by parameter id. A module with no parameters, or without this id, causes a
        // CustomParameterException naming the module.
        if (dto.getCustomParams() != null) {
            for (CustomParameterDto p : dto.getCustomParams()) {
                if (p.getId() == paramId) {
                    return p;
                }
            }
        }
        throw new CustomParameterException(dto.getName() + ": parameter " + paramId + " not found");
    }

    private static SimpleUserDto buildAppIdCatalogUser() {
        // Synthetic internal owner shown for the catalog set in place of a real user.
        SimpleUserDto usr = new SimpleUserDto();
        usr.setInternal(true);
        usr.setRole("FILE");
        usr.setLoginName("NFO Server");
        return usr;
    }

    private static WatchListTemplate buildAppIDCatalogTemplate() {
        // Seven string columns, one per option. Collections.nCopies makes every column refer to
        // the same 256-length TemplateField instance, in a list that can't be modified.
        List<WLFieldOption> options = List.of(
            new WLFieldOption("IP Address"),
            new WLFieldOption("Port"),
            new WLFieldOption("Protocol"),
            new WLFieldOption("App Name"),
            new WLFieldOption("App Description"),
            new WLFieldOption("Exporter IP"),
            new WLFieldOption("Source Type")
        );
        NFTemplateDto tmpl = new NFTemplateDto();
        TemplateField fld = new TemplateField(new TmplFieldDefinitionDto(0, "string"), 256);
        fld.getField().setType(new TmplStringFieldTypeDto());
        tmpl.setFields(Collections.nCopies(options.size(), fld));
        return new WatchListTemplate(tmpl, options);
    }

    private static FileLock lock(FileChannel channel, long timeout, TimeUnit unit)
        throws IOException, InterruptedException {

        // Polls tryLock for a shared lock on the whole file every 100 ms until the timeout passes;
        // at least one attempt is always made, so 5 seconds allows about 50 tries. tryLock returns
        // null while another process holds a conflicting lock.
        long startNs = System.nanoTime();
        long timeoutNs = unit.toNanos(timeout);
        do {
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, true);
            if (lock != null) {
                return lock;
            }
            Thread.sleep(100);
        } while (System.nanoTime() - startNs < timeoutNs);
        throw new IOException("Could not acquire file lock within " + timeout + " " + unit.name());
    }
}

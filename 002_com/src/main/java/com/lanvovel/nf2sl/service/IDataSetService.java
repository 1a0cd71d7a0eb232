/*
 * Declares the data set service, which is wired by setters with the DAOs, logging, validators and
 * a binary directory it needs. It covers lookup, saving, record import, export and update,
 * deletion, watch-list update commands, and the app ID catalog. Transactions are read-only by
 * default, with rollback on any Throwable. Methods that write override this with readOnly = false,
 * and a few opt out of transactions entirely.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Data set related services.
 */
@Transactional(readOnly = true, rollbackFor = Throwable.class)
public interface IDataSetService extends IConnectionAwareService {

    @Required
    void setDataSetDao(IDataSetDao dataSetDao);

    @Required
    void setPolicyModuleDao(IPolicyModuleDao policyModuleDao);

    @Required
    void setConverterModuleDao(IConverterModuleDao converterModuleDao);

    @Required
    void setServicesDao(IServicesDao servicesDao);

    @Required
    void setTemplateDao(ITemplateDao templateDao);

    @Required
    void setApplicationLogService(IApplicationLogService applicationLogService);

    @Required
    void setValidatorsService(ICustomValidatorsService validatorsService);

    @Required
    void setNfcBinDir(String nfcBinDir);

    /**
     * The listing runs in a read-only transaction that times out after 30 seconds.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 30)
    List<DataSetDto> getAllDataSets();

    List<DataSetDto> findDataSets(String name, long moduleId);

    DataSetDto getDataSet(long dsId);

    DataSetDto getDataSetForService(String serviceName, int serviceId);

    DataSetDto getDataSetLimitRecords(long dataSetId);

    List<DataRecordDto> getDataRecordsList(long dsId);

    void fillDataRecords(DataSetDto dstDataSet);

    /**
     * Despite the getter name, this runs in a writable transaction.
     */
    @Transactional(readOnly = false)
    byte[] getDataRecords(long dstDsId);

    /**
     * An IOException thrown here does not roll back the transaction; any other Throwable still
     * does.
     */
    @Transactional(readOnly = false, noRollbackFor = IOException.class)
    void saveOrUpdateDataSet(DataSetDto dataSet, long moduleId, int moduleType);

    void sendUpdateWatchListCmd(IConfigurableModule module, DataSetDto dataSet, WatchListDto watchList) throws IOException;

    /**
     * Overload with an extra startOrStop flag; the four-argument form takes no flag.
     */
    void sendUpdateWatchListCmd(IConfigurableModule module, DataSetDto dataSet, WatchListDto watchList, boolean startOrStop)
            throws IOException;

    /**
     * Deprecated, but still opens a writable transaction of its own.
     */
    @Deprecated
    @Transactional(readOnly = false)
    DataSetDto saveOrUpdateDataSet(DataSetDto dstDataSet, byte[] mergeResult);

    boolean isAssigned(long dataSetId);

    String getUniqueDataSetName(Object dsType, String tmplName);

    /**
     * Deletion needs a writable transaction, overriding the read-only default.
     */
    @Transactional(readOnly = false)
    void deleteDataSet(long dataSetId);

    @Transactional(readOnly = false)
    void deleteUnusedDataSets();

    /**
     * Combines a description, a payload stream and record updates in one writable transaction, so
     * a failure rolls all of them back.
     */
    @Transactional(readOnly = false)
    DataSetDto updateDataSet(long id, String description, InputStream closeablePayload, List<DataRecordDto> updates) throws IOException;

    @Transactional(readOnly = false)
    void updateDataRecords(long destDataSetId, List<DataRecordDto> updates);

    @Transactional(readOnly = false)
    void updateDataRecords(DataSetDto destDataSet, List<DataRecordDto> updates);

    @Transactional(readOnly = false)
    void importDataRecords(long dstDsId, InputStream closeablePayload) throws IOException;

    /**
     * Overload that takes the target set directly, plus a base offset and record size.
     */
    @Transactional(readOnly = false)
    void importDataRecords(DataSetDto dstDataSet, InputStream closeablePayload, long baseOffset, int recordSize) throws IOException;

    void exportDataRecords(long dstDsId, OutputStream closeablePayload) throws IOException;

    @Transactional(readOnly = false)
    void addDataSetOperations(IConfigurableModule module, WatchListDto watchList, DataSetDto dataSet, List<DataSetOps> listsToAdd);

    /**
     * NOT_SUPPORTED suspends any caller transaction, so this insert runs outside one.
     */
    @Transactional(readOnly = true, propagation = Propagation.NOT_SUPPORTED)
    void insertAppIDCatalogWatchList(PolicyModuleDto policy);

    DataSetDto getAppIDCatalog();

    byte[] getAppIDCatalogCsv();

    /**
     * Also runs with no transaction, suspending any active one.
     */
    @Transactional(readOnly = true, propagation = Propagation.NOT_SUPPORTED)
    Path getAppIdFilePath();

}

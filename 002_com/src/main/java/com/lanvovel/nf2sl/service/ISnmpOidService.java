package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ISnmpDao;
import com.lanvovel.nf2sl.service.entity.SnmpObjectsSet;
import com.lanvovel.nf2sl.service.entity.SnmpOid;
import com.lanvovel.nf2sl.service.entity.SnmpOidSet;
import com.lanvovel.nf2sl.service.entity.SnmpOidSetItem;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface for service responsible for access management of SNMP OIDs.
 *
 */
public interface ISnmpOidService {

    /**
     * Integer constant of the SNMP type of modules.
     */
    int SNMP_MODULE_ID = 10103;

    /**
     * WatchList IDs that are managed in DataSets for this service
     */
    int OID_SET_WL_ID = 1;
    /**
     * OID sets and their items live in watchlists 1 and 2 of the DataSets for this service.
     */
    int OID_SET_ITEMS_WL_ID = 2;

    /**
     * Indexes of fields that are stored in DS table for set of OIDs
     */
    int OID_SET_ID_IDX = 0;
    /**
     * Field positions 1 to 4 of a stored OID set record; position 0 is the set ID. Every reader
     * and writer of those records uses this order, so changing a value misreads existing rows.
     */
    int OID_SET_NAME_IDX = 1;
    int OID_SET_INT_IDX = 2;
    int OID_SET_GROUP_IDX = 3;
    int OID_SET_RULE_IDX = 4;

    int CRON_INTERVAL_STEP = 10;
    /**
     * The same limit applies wherever this constant is used, so raising it changes every caller at
     * once.
     */
    int MAX_SELECTED_OIDS = 64;

    @Required
    void setSnmpDao(ISnmpDao snmpDao);

    @Required
    void setDataSetDao(IDataSetDao dataSetDao);

    @Required
    void setDataSetService(IDataSetService dataSetService);

    @Required
    void setModuleService(IPolicyModuleService moduleService);

    @Required
    void setSnmpService(ISnmpService snmpService);

    @Required
    void setCossService(ICossOutputService cossService);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<SnmpOidSetItem> getOidSetItems(long oidSetId);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<SnmpOid> getSnmpOidForest(long oidSetId);

    /**
     * UnexpectedServerStatusException is checked, and rollbackFor Throwable still rolls the
     * refresh back when it is thrown.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void refreshSnmpOidForest(boolean enabled) throws UnexpectedServerStatusException;

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<SnmpOidSet> getSnmpOidSets();

    /**
     * Saves run in writable transactions, and any Throwable rolls them back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    SnmpOidSet saveSnmpOidSet(SnmpOidSet oidSet);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void saveSnmpOidSetItems(long oidSetId, List<SnmpOidSetItem> items);

    /**
     * <p>Enables or disables all SnmpOids from an Oid Set.</p>
     *
     * @param oidSetId unique identifier of a OID Set
     * @param enabled if true, all SnmpOids will be enabled, otherwise disabled
     * @return number of SnmpOids that has been affected
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    int disableSnmpOidSetItems(long oidSetId, boolean enabled);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deleteSnmpOidSet(long snmpOidSetId);

    /**
     * Exports OID sets to the provided OutputStream.
     *
     * @param os stream to write the OID sets to
     * @throws IOException if writing to the stream fails
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void exportSnmpOidSets(OutputStream os) throws IOException;

    /**
     * Imports OID sets from the provided InputStream.
     *
     * @param is stream to read the OID sets from
     * @return the imported OID sets
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    List<SnmpOidSet> importSnmpOidSets(InputStream is);


    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    SnmpObjectsSet getObjectsSet(long setId);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    SnmpOidSet saveObjectsSet(SnmpObjectsSet objectsSet, boolean newSet);

    /**
     * <p>Reads all SNMP objects grouped by DataSet group in order to keep them actual for all correspondent OIDs/Nodes.</p>
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void synchronizeGroups();
}

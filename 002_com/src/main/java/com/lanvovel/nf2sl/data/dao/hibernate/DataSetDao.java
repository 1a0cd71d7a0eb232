/*
 * Stores and loads data sets and their records through Hibernate, keeping each set's records as
 * CSV text split into numbered slot rows that are gzip-compressed unless the set is editable.
 * Reads run inside the Spring Hibernate template's native-session callback. Most of them load the
 * data set entity, attach records decoded by toDataRecordsList or fill in the modules, services
 * and converters whose watch lists use it, then evict the entities so later edits to the returned
 * objects are not flushed back. Saving runs DataSetSaveCallback, which flushes the data set row
 * before writing the slot rows that refer to its id. In a slot row, size -1 marks raw bytes; any
 * other value is the uncompressed length of gzip data. Data set keys are stored as application
 * properties under a hashed code.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.ApplicationProperty;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.DataSetSlotDto;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.DataRecordsReader;
import com.lanvovel.nf2sl.service.util.WatchListUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate5.HibernateCallback;

/**
 * Data Set Dao implementation.
 *
 */
public class DataSetDao extends HibernateCommonDao implements IDataSetDao {

    /**
     * Entity name passed to criteria, get, save and update calls, which address the mapping by
     * name rather than by class.
     */
    private static final String DATA_SET_ENTITY = "DataSet";
    /**
     * Initial capacity of the single output buffer that saveDataRecords reuses for every
     * compressed slot.
     */
    private static final int BUF_SIZE = 256 * 1024;
    /**
     * Buffer size for the gzip streams, used both when compressing slots on save and when
     * decompressing them on read.
     */
    private static final int GZIP_BUF_SIZE = 4 * 1024;

    /**
     * Prefix of the application property code that holds a data set key; dataSetKeyCode appends an
     * MD5 hex digest to it.
     */
    private static final String DS_KEY = "DS_HASH_";
    /**
     * Added to the data set id before hashing in dataSetKeyCode; changing it would make every key
     * saved earlier unreachable by getDataSetKey.
     */
    private static final long MAGIC_DS_ID = 983567029L;

    @Override
    public List<DataSetDto> getAllDataSets() {
        // Returns non-internal sets sorted by name, each filled with its module, service and
        // converter usages; records are not loaded and the entities stay attached here.
        return getHibernateTemplate().executeWithNativeSession(session -> {
            List<DataSetDto> dsList = session
                    .createQuery("from DataSet ds where ds.internal = false order by ds.name").list();
            return fillDataSetList(session, dsList);
        });
    }

    @Override
    public List<DataSetDto> findDataSets(String name, long templateId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Both filters are optional: a null or empty name skips the name filter and templateId
            // 0 skips the template filter. The name filter is a case-insensitive substring match,
            // so "ip" matches "Blocked IPs".
            Criteria c = session.createCriteria(DATA_SET_ENTITY).addOrder(Order.asc("name"));
            if (StringUtils.isNotEmpty(name)) {
                c.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
            }
            if (templateId != 0) {
                // Joins through the data set's template to its origin template, so the id compared
                // is the origin template's and not that of the set's own template.
                c.createAlias("template.originTemplate", "tmpl").add(Restrictions.eq("tmpl.id", templateId));
            }
            return fillDataSetList(session, c.list());
        });
    }

    @Override
    public DataSetDto getDataSet(long id) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // An unknown id gives null, which fillAndEvictDataSet skips, so null is returned;
            // unlike the getDataSetFor* lookups, this one fills usages but does not load records.
            DataSetDto ds = (DataSetDto) session.get(DATA_SET_ENTITY, id);
            fillAndEvictDataSet(session, ds);
            return ds;
        });
    }

    @Override
    public DataSetDto getDataSetForService(String svcName, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // The watch list is identified by the service's internal name plus the watch list id;
            // if no row matches, null is returned, and if several match, uniqueResult throws.
            DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from ServiceWatchListDto wl where wl.service.internalName = ?0 and wl.id = ?1")
                    .setParameter(0, svcName, StringType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            if (ds != null) {
                // Records come from a separate getDataRecords query and must be attached before
                // eviction; only the set, its template and origin template are evicted, and usages
                // are not filled.
                ds.setDataRecords(getDataRecords(ds.getId()));
                evictDataSet(session, ds);
            }
            return ds;
        });
    }

    @Override
    public DataSetDto getDataSetForConverter(int cvtId, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Same lookup for a converter watch list, matched on the converter's module id rather
            // than its entity id.
            DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from ConverterWatchListDto wl where wl.cvtModule.moduleId = ?0 and wl.id = ?1")
                    .setParameter(0, cvtId, IntegerType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            if (ds != null) {
                ds.setDataRecords(getDataRecords(ds.getId()));
                evictDataSet(session, ds);
            }
            return ds;
        });
    }

    @Override
    public DataSetDto getDataSetForModule(int moduleId, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Same lookup for a module watch list, matched on the module's moduleId.
            DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from ModuleWatchListDto wl where wl.module.moduleId = ?0 and wl.id = ?1")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            if (ds != null) {
                ds.setDataRecords(getDataRecords(ds.getId()));
                evictDataSet(session, ds);
            }
            return ds;
        });
    }

    @Override
    public DataSetDto getDataSetForAgent(int agentId, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Same lookup for an agent watch list, matched on the agent's entity id.
            DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from AgentWatchListDto wl where wl.agent.id = ?0 and wl.id = ?1")
                    .setParameter(0, agentId, IntegerType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            if (ds != null) {
                ds.setDataRecords(getDataRecords(ds.getId()));
                evictDataSet(session, ds);
            }
            return ds;
        });
    }

    @Override
    public List<DataRecordDto> getDataRecordsForAgent(int agentId, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Selects only the data set id, so no entity is loaded or evicted; returns null, not
            // an empty list, when no watch list matches.
            Number id = (Number) session
                    .createQuery("select wl.dataSet.id from AgentWatchListDto wl where wl.agent.id = ?0 and wl.id = ?1")
                    .setParameter(0, agentId, IntegerType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            return id != null ? getDataRecords(id.longValue()) : null;
        });
    }

    @Override
    public DataSetDto getDataSetByDfsId(int dfsId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // dfsId is compared with the converter watch list id alone, without any converter
            // module id, so it relies on that id picking a single watch list.
            DataSetDto ds = (DataSetDto) session
                    .createQuery("select wl.dataSet from ConverterWatchListDto wl where wl.id = ?0")
                    .setParameter(0, dfsId, IntegerType.INSTANCE).uniqueResult();
            if (ds != null) {
                ds.setDataRecords(getDataRecords(ds.getId()));
                evictDataSet(session, ds);
            }
            return ds;
        });
    }

    /**
     * Skips null so that a lookup with an unknown id returns null instead of failing in fill or
     * evict.
     */
    private void fillAndEvictDataSet(Session session, DataSetDto ds) {
        if (ds != null) {
            fillDataSet(session, ds);
            evictDataSet(session, ds);
        }
    }

    /**
     * Detaches the set, its template and origin template so that changes to the returned objects
     * are not written on flush. The template is dereferenced, so a set without a template would
     * throw NullPointerException here.
     */
    private static void evictDataSet(Session session, DataSetDto ds) {
        session.evict(ds);
        session.evict(ds.getTemplate());
        session.evict(ds.getTemplate().getOriginTemplate());
    }

    @Override
    public long getDataSetIdForModule(int moduleId, int wlId) {
        // Returns 0 instead of null when no module watch list matches.
        Long id = getHibernateTemplate().executeWithNativeSession(session -> {
            return (Long) session
                    .createQuery("select wl.dataSet.id from ModuleWatchListDto wl where wl.module.moduleId = ?0 and wl.id = ?1")
                    .setParameter(0, moduleId, IntegerType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
        });
        return id != null ? id : 0;
    }

    @Override
    public Long getDataSetIdByDfsId(int dfsId) {
        // Unlike getDataSetIdForModule, this returns null when nothing matches.
        return getHibernateTemplate().executeWithNativeSession(session -> {
            return (Long) session
                    .createQuery("select wl.dataSet.id from ConverterWatchListDto wl where wl.id = ?0")
                    .setParameter(0, dfsId, IntegerType.INSTANCE).uniqueResult();
        });
    }

    @Override
    public boolean hasDuplicateName(DataSetDto ds) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Compares lower-cased names and skips the set's own id, so renaming set 5 from
            // "Hosts" to "HOSTS" finds no duplicate. setMaxResults(1) keeps uniqueResult from
            // throwing when several rows match.
            return session.createQuery("select 1 from DataSet where lower(name) = ?0 and id != ?1")
                    .setParameter(0, ds.getName().toLowerCase(), StringType.INSTANCE)
                    .setParameter(1, ds.getId(), LongType.INSTANCE)
                    .setMaxResults(1).uniqueResult();
        }) != null;
    }

    @Override
    public boolean hasDuplicateName(String name) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Same case-insensitive check without excluding any id, meant for a name not yet
            // saved.
            return session.createQuery("select 1 from DataSet where lower(name) = ?0")
                    .setParameter(0, name.toLowerCase(), StringType.INSTANCE).setMaxResults(1).uniqueResult();
        }) != null;
    }

    @Override
    public boolean isAssigned(long id) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            // Only module watch lists are checked; use by service, converter or agent watch lists
            // does not count as assigned here.
            return session.createQuery("select 1 from ModuleWatchListDto where dataSet.id = ?0")
                    .setParameter(0, id, LongType.INSTANCE).setMaxResults(1).uniqueResult();
        }) != null;
    }

    @Override
    public List<DataRecordDto> getLimitDataRecords(long dsId, int slotId, int limit) {
        return getHibernateTemplate().executeWithNativeSession(s -> {
            // Reads a single slot row with native SQL and decodes at most limit records from it,
            // without loading the slot entity.
            Object[] res = (Object[]) s.createSQLQuery("select RECORDS, SIZE from NF2SL.DATA_SET_SLOT " +
                    "where DATA_SET_ID = ?0 and SLOT_ID = ?1")
                    .addScalar("RECORDS", StandardBasicTypes.BLOB)
                    .addScalar("SIZE", StandardBasicTypes.INTEGER)
                    .setParameter(0, dsId, LongType.INSTANCE)
                    .setParameter(1, slotId, IntegerType.INSTANCE)
                    .uniqueResult();
            // A missing slot row gives an empty list, whereas the service and agent record lookups
            // return null when no watch list matches.
            if (res == null) {
                return Collections.emptyList();
            }
            InputStream input = null;
            try {
                input = ((Blob) res[0]).getBinaryStream();
            } catch (SQLException e) {
                throw new NfiException("Data set get binary stream failed", e);
            }
            try {
                // Size -1 marks raw CSV bytes; any other value means gzip data. The size itself is
                // not used to bound the read here.
                if (((Integer) res[1]) != -1) {
                    input = new GZIPInputStream(input, GZIP_BUF_SIZE);
                }
                Reader reader = new InputStreamReader(input, Const.Protocol.CHARSET);
                CSVParser csvParser = new CSVParser(reader, CSVUtils.CSV_FORMAT);
                Iterator<CSVRecord> iterator = csvParser.iterator();
                List<DataRecordDto> records = new ArrayList<>(limit);
                // Stops at limit records or at the end of the slot, numbering records from 1
                // within this slot. For example, limit 3 on a slot of 10 records gives ids 1, 2,
                // 3, and limit 0 gives an empty list.
                for (int i = 1; i <= limit && iterator.hasNext(); i++) {
                    DataRecordDto rec = CSVUtils.toDataRecord(iterator.next());
                    rec.setId(i);
                    records.add(rec);
                }
                return records;
            } catch (IOException e) {
                throw new NfiException("Data set decompression failed", e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        });
    }

    @Override
    public List<DataRecordDto> getDataRecords(long dsId) {
        // Slots are ordered by slotId so that records are appended in slot order.
        List<DataSetSlotDto> slotList = find("from DataSetSlotDto where dataSetId = ?0 order by slotId", dsId);
        return toDataRecordsList(slotList);
    }

    @Override
    public List<DataRecordDto> getDataRecords(long dsId, int slotId) {
        // Same decoding restricted to one slot; an unknown slot gives an empty list.
        List<DataSetSlotDto> slotList =
                find("from DataSetSlotDto where dataSetId = ?0 and slotId = ?1", dsId, slotId);
        return toDataRecordsList(slotList);
    }

    @Override
    public List<DataRecordDto> getDataRecordsForService(String svcName, int wlId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            Number id = (Number) session
                    .createQuery("select wl.dataSet.id from ServiceWatchListDto wl where wl.service.internalName = ?0 and wl.id = ?1")
                    .setParameter(0, svcName, StringType.INSTANCE)
                    .setParameter(1, wlId, IntegerType.INSTANCE).uniqueResult();
            // Returns null when no watch list matches, and the decoded records of all slots
            // otherwise.
            return id != null ? getDataRecords(id.longValue()) : null;
        });
    }

    @Override
    public int getDataSetSizeForService(String svcName, int... wlIds) {
        // Adds the stored total column of each listed watch list's data set, one query per id,
        // skipping ids with no match. For example, totals 100 and 40 give 140. An empty id array
        // gives 0, and a repeated id is counted twice.
        Integer res = getHibernateTemplate().executeWithNativeSession(session -> {
            int total = 0;
            for (int id : wlIds) {
                Number dsTotal = (Number) session
                        .createQuery("select wl.dataSet.total from ServiceWatchListDto wl where wl.service.internalName = ?0 and wl.id = ?1")
                        .setParameter(0, svcName, StringType.INSTANCE)
                        .setParameter(1, id, IntegerType.INSTANCE).uniqueResult();
                if (dsTotal != null) {
                    total += dsTotal.intValue();
                }
            }
            return total;
        });
        return res != null ? res : 0;
    }

    /**
     * Decodes each slot's bytes and appends the records to one list, passing the slot id to
     * CSVUtils.readDataRecords; slots with null bytes add nothing.
     */
    private List<DataRecordDto> toDataRecordsList(List<DataSetSlotDto> slotList) {
        List<DataRecordDto> records = new ArrayList<>();
        for (DataSetSlotDto slot : slotList) {
            if (slot.getRecords() != null) {
                InputStream input = new ByteArrayInputStream(slot.getRecords());
                // Only slots whose size is not -1 are wrapped in a gzip decoder; raw slots are
                // read directly.
                if (slot.getSize() != -1) {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Decompress slot");
                        }
                        input = new GZIPInputStream(input, GZIP_BUF_SIZE);
                    } catch (IOException e) {
                        throw new NfiException("Data set decompression failed", e);
                    }
                }
                Reader reader = new InputStreamReader(input, Const.Protocol.CHARSET);
                try {
                    CSVUtils.readDataRecords(reader, records, slot.getSlotId());
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
            // Every slot is evicted after it is read, including empty ones, so the session does
            // not keep its byte array for the rest of the callback.
            getHibernateTemplate().evict(slot);
        }
        return records;
    }

    @Override
    public byte[] getRawDataRecords(long dsId) {
        // Refuses export when the origin template has password fields; this check runs before any
        // slot is read.
        checkPasswords(dsId);

        List<DataSetSlotDto> slotList = find("from DataSetSlotDto where dataSetId = ?0 order by slotId", dsId);
        return toByteArray(slotList);
    }

    @Override
    public byte[] getRawDataRecords(long dsId, int slotId) {
        checkPasswords(dsId);

        List<DataSetSlotDto> slotList =
                find("from DataSetSlotDto where dataSetId = ?0 and slotId = ?1", dsId, slotId);
        return toByteArray(slotList);
    }

    @Override
    public String getDataSetName(long dsId) {
        return getHibernateTemplate().executeWithNativeSession(session -> getDataSetName(session, dsId));
    }

    /**
     * Expects exactly one origin template. An unknown id, a set without a template, or several
     * rows all throw NfiException.
     */
    private void checkPasswords(long dsId) {
        List<TemplateDto> templates =
                find("select template.originTemplate from DataSet where id = ?0", dsId);
        if (templates.size() != 1) {
            throw new NfiException("Data set doesn't have template or has several");
        }
        if (WatchListUtils.hasPasswords(templates.get(0))) {
            throw new WatchListException("Data set with password fields can't be exported!");
        }
    }

    /**
     * Uses two passes. The first sums each slot's uncompressed length (the size column for
     * compressed slots, the byte length for raw ones) to allocate one array; the second fills it.
     * For example, a compressed slot of size 1000 followed by a raw 200-byte slot gives 1200
     * bytes, with the second slot copied at offset 1000.
     */
    private byte[] toByteArray(List<DataSetSlotDto> slotList) {
        int length = 0;
        for (DataSetSlotDto slot : slotList) {
            if (slot.getRecords() != null) {
                length += slot.getSize() != -1 ? slot.getSize() : slot.getRecords().length;
            }
        }

        byte[] buf = new byte[length];
        int off = 0;
        for (DataSetSlotDto slot : slotList) {
            if (slot.getRecords() != null) {
                if (slot.getSize() != -1) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Decompress slot");
                    }
                    try (GZIPInputStream input =
                            new GZIPInputStream(new ByteArrayInputStream(slot.getRecords()), GZIP_BUF_SIZE)) {
                        int len = slot.getSize();
                        int actual = IOUtils.read(input, buf, off, len);
                        // The slot counts as corrupted if decompression yields fewer bytes than
                        // its recorded size or leaves bytes over.
                        if (len != actual || input.read() != -1) {
                            throw new NfiException("Data set corrupted");
                        }
                        off += actual;
                    } catch (IOException e) {
                        throw new NfiException("Data set corrupted: " + e.getMessage(), e);
                    }
                } else {
                    int len = slot.getRecords().length;
                    System.arraycopy(slot.getRecords(), 0, buf, off, len);
                    off += len;
                }
            }
        }
        // A total that differs from the allocated length is only logged; the array is returned at
        // its allocated length.
        if (off != buf.length) {
            logger.warn("Invalid dataset length: expected=" + buf.length + " actual=" + off);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Read " + off + " bytes");
        }
        return buf;
    }

    @Override
    public void saveOrUpdateDataSet(DataSetDto dto) {
        try {
            getHibernateTemplate().executeWithNativeSession(new DataSetSaveCallback(dto));
        } catch (DataIntegrityViolationException e) {
            throw new NfiException("Data Set constraint violation: " + dto.getName(), e);
        }
    }

    @Override
    public void updateDataSetName(DataSetDto ds) {
        try {
            // A name clash reported by the database surfaces as IllegalArgumentException, not
            // NfiException, so callers must catch that type.
            update("update DataSet set name = ?0 where id = ?1", ds.getName(), ds.getId());
        } catch (DataIntegrityViolationException e) {
            throw new IllegalArgumentException("Data Set with the same name already exists");
        }
    }

    @Override
    public String deleteDataSet(long id) {
        try {
            // Slot rows are removed and flushed first, and the name is read before the row is
            // deleted, because afterwards it is gone. An unknown id returns a null name. A watch
            // list that still references the set makes the delete fail, and that failure is
            // reported as in use.
            return getHibernateTemplate().executeWithNativeSession(session -> {
                deleteDataRecords(session, id);
                String name = getDataSetName(session, id);
                session.createQuery("delete from DataSet where id = ?0")
                        .setParameter(0, id, LongType.INSTANCE).executeUpdate();
                session.flush();
                return name;
            });
        } catch (DataIntegrityViolationException e) {
            throw new NfiException("Data Set is used by Watch List and can't be removed", e);
        }
    }

    @Override
    public int deleteUnusedDataSets() {
        // Remove data sets which are not assigned to any module Watch List.
        List<Long> dsIds = find("select ds.id from DataSet ds where not exists " +
                "(select 1 from ModuleWatchListDto wl where wl.dataSet.id = ds.id)");
        if (logger.isDebugEnabled()) {
            logger.debug(dsIds.size() + " data sets are going to be deleted");
        }
        for (Long id : dsIds) {
            String name = deleteDataSet(id);
            logger.info("Data set isn't assigned to any watch list, remove it: " + name);
        }
        return dsIds.size();
    }

    @Override
    public List<DataSetOpsDto> getDataSetOperations(long dsId) {
        // Operations are returned in id order and detached, so changes made by callers are not
        // saved.
        List<DataSetOpsDto> ops = find("from DataSetOpsDto where dataSetId = ?0 order by id", dsId);
        evictAll(ops);
        return ops;
    }

    @Override
    public void saveDataSetOperations(DataSetDto ds, List<DataSetOpsDto> ops) {
        // Saves the operations and updates the set's totals, modified date and user in one
        // callback. The assert only runs with assertions enabled, and an update count other than 1
        // is only logged.
        getHibernateTemplate().executeWithNativeSession(session -> {
            for (DataSetOpsDto op : ops) {
                assert op.getDataSetId() == ds.getId();
                session.save(op);
            }
            int res = session.createQuery
                    ("update DataSet set total = ?0, opsTotal = ?1, modifiedDate = ?2, user=?3 where id = ?4")
                    .setParameter(0, ds.getTotal(), IntegerType.INSTANCE)
                    .setParameter(1, ds.getOpsTotal(), IntegerType.INSTANCE)
                    .setParameter(2, new Date(), TimestampType.INSTANCE)
                    .setParameter(3, ds.getUser())
                    .setParameter(4, ds.getId(), LongType.INSTANCE)
                    .executeUpdate();
            if (res != 1) {
                logger.warn("DataSet total isn't updated: " + res);
            }
            return null;
        });
    }

    @Override
    public int deleteDataSetOperations(long dsId) {
        // Returns the number of operation rows removed; the set's opsTotal column is left
        // unchanged here.
        return update("delete from DataSetOpsDto where dataSetId = ?0", dsId);
    }

    @Override
    public boolean hasWatchListAssigneeWithDifferentTemplate(long dataSetId, long templateId) {
        // True when at least one module watch list uses this set with a template whose origin
        // template id differs from templateId.
        return getHibernateTemplate().executeWithNativeSession(session -> session
                .createQuery("select 1 from ModuleWatchListDto where dataSet.id = ?0 " +
                        "and template.originTemplate.id != ?1")
                .setParameter(0, dataSetId, LongType.INSTANCE)
                .setParameter(1, templateId, LongType.INSTANCE)
                .setMaxResults(1).uniqueResult()) != null;
    }

    @Override
    public String getDataSetKey(long dsId) {
        // Looks the key up under the hashed property code and returns null when no property
        // exists.
        ApplicationProperty prop = getHibernateTemplate().get(ApplicationProperty.class, dataSetKeyCode(dsId));
        return prop != null ? prop.getValue() : null;
    }

    @Override
    public void saveDataSetKey(long dsId, String key) {
        // Inserts a new property row under the same hashed code that getDataSetKey reads.
        ApplicationProperty prop = new ApplicationProperty(dataSetKeyCode(dsId), key);
        getHibernateTemplate().save(prop);
    }

    private static String dataSetKeyCode(long dsId) {
        // Converts id plus the constant to bytes with ByteUtils, then appends the 32-character MD5
        // hex digest of those bytes to the prefix.
        return DS_KEY + DigestUtils.md5Hex(ByteUtils.longToByteArray(dsId + MAGIC_DS_ID));
    }

    private String getDataSetName(Session session, long dsId) {
        // Returns null when no set has this id.
        return (String) session.createQuery("select name from DataSet where id = ?0")
                .setParameter(0, dsId, LongType.INSTANCE).uniqueResult();
    }

    private List<DataSetDto> fillDataSetList(Session session, List<DataSetDto> dsList) {
        for (DataSetDto ds : dsList) {
            fillDataSet(session, ds);
        }
        return dsList;
    }

    @SuppressWarnings("unchecked")
    private void fillDataSet(Session session, DataSetDto dto) {
        // Each query pairs modules with their watch lists whose data set is this one; filtering on
        // ds.id discards rows without a set despite the left join. Ordering by moduleId then watch
        // list id lets the transformer gather consecutive rows into one module.
        List<PolicyModuleDto> mList = session.createQuery("select pm.id, pm.moduleId, pm.name, pm.fileName, " +
                "pm.enabled, wl.id, wl.name, wl.enabled, ds.id, ds.name, ds.total from PolicyModuleDto as pm, " +
                "ModuleWatchListDto as wl left join wl.dataSet as ds where ds.id = ?0 and wl.module.id = pm.id " +
                "order by pm.moduleId, wl.id").setParameter(0, dto.getId(), LongType.INSTANCE)
                .setResultTransformer(new ModuleResultTransformer<>(PolicyModuleDto::new, WatchListDto::setModule))
                .list();
        dto.setModules(mList);

        // Services are ordered by name, and ServiceResultTransformer starts a new group whenever
        // the service id changes between consecutive rows.
        List<Service> services = session.createQuery("select svc.id, svc.internalName, svc.name, wl.id, " +
                "wl.name, wl.enabled, ds.id, ds.name, ds.total from ServiceDto svc, " +
                "ServiceWatchListDto as wl left join wl.dataSet as ds where ds.id = ?0 and wl.service.id = svc.id " +
                "order by svc.name, wl.id").setParameter(0, dto.getId(), LongType.INSTANCE)
                .setResultTransformer(new ServiceResultTransformer()).list();
        dto.setServices(services);

        // Converters use the same transformer as policy modules, with a different constructor and
        // back-link setter.
        List<ConverterModuleDto> converters = session.createQuery("select cvt.id, cvt.moduleId, cvt.name, " +
                "cvt.fileName, cvt.enabled, wl.id, wl.name, wl.enabled, ds.id, ds.name, ds.total from ConverterModuleDto " +
                "as cvt, ConverterWatchListDto as wl left join wl.dataSet as ds where ds.id = ?0 and wl.cvtModule.id = cvt.id " +
                "order by cvt.moduleId, wl.id").setParameter(0, dto.getId(), LongType.INSTANCE)
                .setResultTransformer(new ModuleResultTransformer<>(ConverterModuleDto::new, WatchListDto::setCvtModule))
                .list();
        dto.setConverters(converters);
    }

    /**
     * The named query receives the set id as its first parameter; the flush makes the removal
     * effective before later statements in the same session.
     */
    private void deleteDataRecords(Session session, long dsId) {
        session.getNamedQuery("deleteDataRecords").setParameter(0, dsId, LongType.INSTANCE)
                .executeUpdate();
        session.flush();
    }

    /**
     * Resolves the mapped entity name for the class, then evicts by that name.
     */
    private void evictEntity(Session session, Class<?> entityClass, Serializable id) {
        SessionImplementor sessionImpl = (SessionImplementor) session;
        String entityName = sessionImpl.getFactory().getClassMetadata(entityClass).getEntityName();
        evictEntity(session, entityName, id);
    }

    /**
     * Finds an already loaded instance in the persistence context by id without querying the
     * database, and evicts it only if present. Without this, session.update of a different
     * instance with the same id would fail with a non-unique object error.
     */
    private void evictEntity(Session session, String entityName, Serializable id) {
        SessionImplementor sessionImpl = (SessionImplementor) session;
        EntityPersister persister = sessionImpl.getFactory().getEntityPersister(entityName);
        EntityKey key = new EntityKey(id, persister);
        Object entity = sessionImpl.getPersistenceContext().getEntity(key);
        if (entity != null) {
            session.evict(entity);
        }
    }

    /**
     * Saves or updates the data set row and then rewrites all of its slot rows; it must run inside
     * one Hibernate session.
     */
    private class DataSetSaveCallback implements HibernateCallback<Void> {

        private final DataSetDto dto;

        protected DataSetSaveCallback(DataSetDto dto) {
            this.dto = dto;
        }

        @Override
        public Void doInHibernate(Session session) throws HibernateException {
            // Total is recomputed from the record count (0 when records are null), operations are
            // cleared, and the modified date is set before anything is written.
            dto.setTotal(dto.getDataRecords() != null ? dto.getDataRecords().size() : 0);
            dto.setOpsTotal(0); // Data set has been updated, remove all ops
            dto.setModifiedDate(new Date());
            // A positive id means an existing set: old slots are removed and loaded copies of the
            // set and its template are evicted so that session.update can attach this dto.
            if (dto.getId() > 0) {
                deleteDataRecords(session, dto.getId());
                evictEntity(session, DATA_SET_ENTITY, dto.getId());
                evictEntity(session, WatchListTemplate.class, dto.getTemplate().getDtoId());
                session.update(DATA_SET_ENTITY, dto);
            } else {
                session.save(DATA_SET_ENTITY, dto);
            }
            // The data set row must exist in the database before slot rows carrying its id are
            // saved.
            session.flush(); // Save all changes at this point

            if (dto.getDataRecords() != null) {
                // Records must be sorted by non-decreasing slot id, and record ids are numbered
                // from 1 across the whole set. For example, slots 0,0,1,2 with slotCount 3 pass;
                // 0,1,0 throws at the third record; slot 3 with slotCount 3 throws.
                int id = 1;
                int slotId = 0;
                for (DataRecordDto rec : dto.getDataRecords()) {
                    if (slotId != rec.getSlotId()) {
                        if (slotId > rec.getSlotId()) {
                            throw new NfiException("Unexpected slot sequence: " + rec.getSlotId());
                        }

                        slotId = rec.getSlotId();
                        if (slotId < 0 || dto.hasSlots() && slotId >= dto.getSlotCount()) {
                            throw new NfiException("Unexpected slot: " + slotId);
                        }
                    }
                    rec.setId(id++);
                }
                // This also covers sets without slots: when any record has a slot above 0,
                // slotCount must exceed it, so slotCount 0 with a record in slot 2 throws. All
                // validation happens after the data set row has been flushed.
                if (slotId > 0 && dto.getSlotCount() <= slotId) {
                    throw new NfiException("Unexpected slot count: " + dto.getSlotCount());
                }
                saveDataRecords(session);
            }
            return null;
        }

        private void saveDataRecords(Session session) {
            // slotCount 0 is treated as a single slot 0. A row is written for every slot, even one
            // with no records.
            int slotCount = dto.getSlotCount() == 0 ? 1 : dto.getSlotCount();
            ListIterator<DataRecordDto> recordIter = dto.getDataRecords().listIterator();
            ByteArrayOutputStream buf = null;
            if (!dto.isEditable()) { // Non-editable data sets are stored compressed
                buf = new ByteArrayOutputStream(BUF_SIZE);
            }
            for (int slotId = 0; slotId < slotCount; slotId++) {
                DataSetSlotDto slot = new DataSetSlotDto();
                slot.setSlotId(slotId);
                slot.setDataSetId(dto.getId());
                // Every slot's reader takes the same list iterator, so slot order here must match
                // the record order checked in doInHibernate.
                Reader reader = new DataRecordsReader(recordIter, slotId);
                try {
                    byte[] records;
                    if (buf != null) {
                        // Closing the gzip stream at the end of this block writes the gzip trailer
                        // into buf before toByteArray runs. The count returned by copyLarge
                        // becomes the slot size that toByteArray later treats as the uncompressed
                        // length.
                        try (GZIPOutputStream output = new GZIPOutputStream(buf, GZIP_BUF_SIZE)) {
                            OutputStreamWriter writer = new OutputStreamWriter(output, Const.Protocol.CHARSET);
                            long count = IOUtils.copyLarge(reader, writer);
                            writer.flush();
                            // The size column holds an int, so a slot larger than
                            // Integer.MAX_VALUE is rejected rather than truncated.
                            if (count > Integer.MAX_VALUE) {
                                throw new WatchListException("Data set is too big: " + count);
                            }
                            slot.setSize((int) count);
                        }
                        records = buf.toByteArray();
                        // The buffer is reset so the next slot starts empty while reusing the
                        // allocated capacity.
                        buf.reset();
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Compress slot: %d - %d - %.2f%%",
                                    slot.getSize(), records.length, records.length * 100.0 / slot.getSize()));
                        }
                    } else {
                        // Editable sets keep raw CSV bytes, read with the protocol charset.
                        records = IOUtils.toByteArray(reader, Const.Protocol.CHARSET);
                    }
                    slot.setRecords(records);
                } catch (IOException e) {
                    throw new WatchListException("Data records write failed: " + e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(reader);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Before save data set slot " + slotId);
                }
                session.save(slot);
                // Each slot is flushed and detached right after saving, so the session holds only
                // one slot's bytes at a time.
                session.flush(); // Flush and evict each slot immediately
                session.evict(slot);
                logger.debug("Data set slot saved");
            }
        }
    }

    /**
     * Builds a watch list from one result row using caller-supplied column positions, so the
     * module and service layouts share this code. The data set is attached only when its id column
     * is non-null, and its total only when present.
     */
    private static WatchListDto transformWL(Object[] tuple, int WL_ID_INDX, int WL_NAME_INDX,
            int WL_ENABLED_INDX, int DS_ID_INDX, int DS_NAME_INDX, int DS_TOTAL_INDX) {
        WatchListDto wl = new WatchListDto();
        wl.setId(((Number) tuple[WL_ID_INDX]).intValue());
        wl.setName((String) tuple[WL_NAME_INDX]);
        wl.setEnabled(BooleanUtils.isTrue((Boolean) tuple[WL_ENABLED_INDX]));
        Number dsId = ((Number) tuple[DS_ID_INDX]);
        if (dsId != null) {
            DataSetDto ds = new DataSetDto();
            ds.setId(dsId.longValue());
            ds.setName(((String) tuple[DS_NAME_INDX]));
            if ((tuple[DS_TOTAL_INDX]) != null) {
                ds.setTotal(((Number) tuple[DS_TOTAL_INDX]).intValue());
            }
            wl.setDataSet(ds);
        }
        return wl;
    }

    /**
     * Stateful, so each query needs a fresh instance. It gathers consecutive rows with the same
     * moduleId into one module and depends on the query's moduleId ordering. For example, rows (7,
     * wl 1), (7, wl 2), (9, wl 1) yield two modules, the first with two watch lists.
     */
    private static class ModuleResultTransformer<M extends ModuleDto> implements ResultTransformer {
        /**
         * Column positions must match the select order of the module and converter queries in
         * fillDataSet.
         */
        private static final int PM_ID_INDX = 0;
        private static final int PM_MODULE_ID_INDX = 1;
        private static final int PM_NAME_INDX = 2;
        private static final int PM_FILE_INDX = 3;
        private static final int PM_ENABLED_INDX = 4;

        private static final int WL_ID_INDX = 5;
        private static final int WL_NAME_INDX = 6;
        private static final int WL_ENABLED_INDX = 7;

        private static final int DS_ID_INDX = 8;
        private static final int DS_NAME_INDX = 9;
        private static final int DS_TOTAL_INDX = 10;

        /**
         * Creates either a PolicyModuleDto or a ConverterModuleDto, depending on which query uses
         * the transformer.
         */
        private final Supplier<M> dtoConstructor;
        /**
         * Links each watch list back to its owning module through the setter matching the module
         * type.
         */
        private final BiConsumer<WatchListDto, M> wlSetter;
        private final List<M> moduleList = new ArrayList<>();
        /**
         * The module currently being filled; a new one starts when the moduleId in the row
         * changes.
         */
        private M module = null;

        public ModuleResultTransformer(Supplier<M> dtoConstructor, BiConsumer<WatchListDto, M> wlSetter) {
            this.dtoConstructor = dtoConstructor;
            this.wlSetter = wlSetter;
        }

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            int pmModuleId = ((Number) tuple[PM_MODULE_ID_INDX]).intValue();
            // Only the previous row is compared, so a moduleId that reappears after another module
            // would start a second entry.
            if (module == null || module.getModuleId() != pmModuleId) {
                module = dtoConstructor.get();
                module.setId(((Number) tuple[PM_ID_INDX]).longValue());
                module.setModuleId(pmModuleId);
                module.setName((String) tuple[PM_NAME_INDX]);
                module.setFileName((String) tuple[PM_FILE_INDX]);
                module.setEnabled(BooleanUtils.isTrue((Boolean) tuple[PM_ENABLED_INDX]));
                module.setWatchLists(new ArrayList<>());
                moduleList.add(module);
            }
            WatchListDto wl = transformWL(tuple, WL_ID_INDX, WL_NAME_INDX, WL_ENABLED_INDX,
                    DS_ID_INDX, DS_NAME_INDX, DS_TOTAL_INDX);
            wlSetter.accept(wl, module);
            module.getWatchLists().add(wl);
            // The per-row result is discarded, because transformList replaces the whole list with
            // moduleList.
            return module;
        }

        @Override
        public List<?> transformList(List collection) {
            // Returns the grouped modules instead of Hibernate's list of per-row results.
            return moduleList;
        }
    }

    /**
     * Groups consecutive rows by service id into Service objects. Unlike the module transformer,
     * it sets no back-link on the watch lists. Each query needs a fresh instance.
     */
    private static class ServiceResultTransformer implements ResultTransformer {
        /**
         * Column positions must match the select order of the service query in fillDataSet.
         */
        private static final int SVC_ID_INDX = 0;
        private static final int SVC_INT_NAME_INDX = 1;
        private static final int SVC_NAME_INDX = 2;

        private static final int WL_ID_INDX = 3;
        private static final int WL_NAME_INDX = 4;
        private static final int WL_ENABLED_INDS = 5;

        private static final int DS_ID_INDX = 6;
        private static final int DS_NAME_INDX = 7;
        private static final int DS_TOTAL_INDX = 8;

        private final List<Service> moduleList = new ArrayList<>();
        private Service service = null;

        @Override
        public Object transformTuple(Object[] tuple, String[] aliases) {
            // A new service starts whenever the id differs from the previous row's.
            int svcId = ((Number) tuple[SVC_ID_INDX]).intValue();
            if (service == null || service.getId() != svcId) {
                service = new Service();
                service.setId(((Number) tuple[SVC_ID_INDX]).longValue());
                service.setInternalName((String) tuple[SVC_INT_NAME_INDX]);
                service.setName((String) tuple[SVC_NAME_INDX]);
                service.setWatchLists(new ArrayList<>());
                moduleList.add(service);
            }
            WatchListDto wl = transformWL(tuple, WL_ID_INDX, WL_NAME_INDX, WL_ENABLED_INDS,
                    DS_ID_INDX, DS_NAME_INDX, DS_TOTAL_INDX);
            service.getWatchLists().add(wl);
            return service;
        }

        @Override
        public List<?> transformList(List collection) {
            // Returns the grouped services instead of Hibernate's list of per-row results.
            return moduleList;
        }
    }
}

/*
 * Runs a database upgrade in two passes over every data set id. The first pass counts the CSV
 * records stored in each data set's slots and writes the sum into that data set's total column.
 * The second pass gathers the module and service watch lists that point at each data set. When
 * several lists share one data set, each list after the first gets its own copy, with a uniquely
 * suffixed name and copied slots. When no list uses a data set, it is deleted with its records. A
 * failure is logged for its id and the loop moves on to the next one.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetSlotDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.util.CSVUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.context.ApplicationContext;

public class DataSet24UpgradeAction implements IDataBaseUpdateAction {
    /**
     * Logs under the IDataBaseUpdateAction category rather than this class, the same category
     * FingerprintUpgradeAction uses.
     */
    private final Log log = LogFactory.getLog(IDataBaseUpdateAction.class);

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        // The ids are loaded once and drive both passes, so every total is rewritten before any
        // clone copies it in the second pass.
        List<Long> dsIDs = session.createQuery("select id from DataSet").list();
        for (Long id : dsIDs) {
            try {
                updateDataSet(session, id);
            } catch (Exception e) {
                log.error("Data set total field calculation failed", e);
            }
        }
        for (Long id : dsIDs) {
            try {
                List<WatchListDto> wList = findWatchLists(session, id);
                cloneDataSets(session, id, wList);
            } catch (Exception e) {
                log.error("DS clone failed " + id, e);
            }
        }

    }

    /**
     * Sums the record counts of all slots before one bulk update; for example, slots holding 3 and
     * 5 CSV rows give a total of 8.
     */
    private void updateDataSet(Session session, Long id) {
        int total = 0;

        List<DataSetSlotDto> slotList = findSlots(session, id);
        for (DataSetSlotDto slot : slotList) {
            // Decodes the bytes with the same protocol charset that findSlots used to encode the
            // CLOB text.
            Reader reader = new InputStreamReader(new ByteArrayInputStream(slot.getRecords()), Const.Protocol.CHARSET);
            try {
                total += getDataRecordsCount(reader);
            } finally {
                IOUtils.closeQuietly(reader);
            }

            // The slot came from a projection and is not managed by the session, so update
            // attaches it and flush writes it back; evicting it right after keeps the session from
            // growing with every slot.
            session.update(slot);
            session.flush();
            session.evict(slot);
        }
        //update total after counting the records of all slots
        session.createQuery("update DataSet set total = ?0 where id = ?1")
            .setParameter(0, total, IntegerType.INSTANCE)
            .setParameter(1, id, LongType.INSTANCE)
            .executeUpdate();
        session.flush();
    }

    /**
     * An empty slot yields 0 records, and a read failure is logged and also counts as 0 for that
     * slot rather than aborting the data set.
     */
    private int getDataRecordsCount(Reader reader) {
        try (CSVParser csvParser = new CSVParser(reader, CSVUtils.CSV_FORMAT)) {
            int total = 0;
            for (CSVRecord r : csvParser) {
                total++;
            }
            return total;
        } catch (IOException e) {
            log.error("Data records read failed", e);
            return 0;
        }
    }

    /**
     * Module lists come before service lists, which matters because cloneDataSets leaves the
     * original data set with element 0 and clones it for the rest.
     */
    private List<WatchListDto> findWatchLists(Session session, Long id) {
        List<WatchListDto> modulesWList = session.createQuery(
                "from ModuleWatchListDto where module != null and dataSet.id = ?0")
                .setParameter(0, id, LongType.INSTANCE)
                .list();
        List<WatchListDto> servicesWList = session.createQuery(
                "from ServiceWatchListDto where service != null and dataSet.id = ?0")
                .setParameter(0, id, LongType.INSTANCE)
                .list();
        List<WatchListDto> wList = new ArrayList<>(modulesWList.size() + servicesWList.size());
        wList.addAll(modulesWList);
        wList.addAll(servicesWList);
        return wList;
    }

    /**
     * With exactly one list nothing changes; with more, each later non-null list receives a clone;
     * with none, the data set is removed.
     */
    private void cloneDataSets(Session session, Long id, List<WatchListDto> wList) {
        if (wList.size() > 1) {
            // Evicting the loaded data set makes it a detached source of field values, so nothing
            // done here is flushed back into it.
            DataSetDto ds = (DataSetDto) session.get("DataSet", id);
            session.evict(ds);
            // The suffix counter is shared by all clones of this data set and only grows; if the
            // name is "A" and "A(1)" exists, the first clone tries A(1), then takes A(2), and the
            // next one starts at A(3).
            int dsNameIndx = 1;
            for (int i = 1; i < wList.size(); i++) {
                WatchListDto wl = wList.get(i);
                if (wl != null) {
                    DataSetDto dsClone = cloneDS(ds);
                    // Retries until no data set has the same name in lower case, so names
                    // differing only in letter case also count as taken.
                    do {
                        dsClone.setName(ds.getName() + '(' + dsNameIndx + ')');
                        dsNameIndx++;
                    } while (session.createQuery("select 1 from DataSet where lower(name) = ?0")
                            .setParameter(0, dsClone.getName().toLowerCase(), StringType.INSTANCE)
                            .setMaxResults(1)
                            .uniqueResult() != null);

                    // Saving assigns the clone its id, which cloneDataSetSlots needs as the new
                    // owner of the copied slots.
                    session.save("DataSet", dsClone);
                    log.debug("Clone " + dsClone.getName());

                    // Slots are read from the original id, because the clone has none yet.
                    cloneDataSetSlots(session, id, dsClone);

                    wl.setDataSet(dsClone);
                    session.update(wl);
                    log.debug("Assign DS " + dsClone.getName() + " to WL " + wl.getName());

                    // Flush writes the clone, its slots and the reassignment; both objects are
                    // then evicted so later iterations start with a small session.
                    session.flush();
                    session.evict(dsClone);
                    session.evict(wl);
                }
            }
        } else if (wList.isEmpty()) {
            deleteDataSet(session, id);
        }
    }

    /**
     * Copies every listed field except the id, so saving it creates a new row; template and user
     * are the same object references as in the source, and the caller overwrites the name.
     */
    private DataSetDto cloneDS(DataSetDto dto) {
        DataSetDto dsClone = new DataSetDto();
        dsClone.setName(dto.getName());
        dsClone.setTemplate(dto.getTemplate());
        dsClone.setSlotCount(dto.getSlotCount());
        dsClone.setTotal(dto.getTotal());
        dsClone.setEditable(dto.isEditable());
        dsClone.setUser(dto.getUser());
        dsClone.setModifiedDate(dto.getModifiedDate());
        return dsClone;
    }

    /**
     * Each freshly projected slot keeps its slotId and records but gets the clone's data set id
     * before it is saved, one flush per slot.
     */
    private void cloneDataSetSlots(Session session, Long id, DataSetDto ds) {
        List<DataSetSlotDto> slotList = findSlots(session, id);
        for (DataSetSlotDto slot : slotList) {
            session.evict(slot);
            slot.setDataSetId(ds.getId());
            session.save(slot);
            session.flush();
            session.evict(slot);
        }
    }

    /**
     * Reads slotId, dataSetId and the raw C_RECORDS column through an SQL projection that uses the
     * Criteria root alias this_. The result is ordered by slotId and turned into new
     * DataSetSlotDto objects that the session does not manage.
     */
    private List<DataSetSlotDto> findSlots(Session session, Long dsId) {
        ProjectionList p = Projections.projectionList();
        p.add(Projections.property("slotId"));
        p.add(Projections.property("dataSetId"));
        //records
        p.add(Projections.sqlProjection("this_.C_RECORDS as recs", new String[]{"recs"},
                new Type[]{StandardBasicTypes.CLOB}));

        return session.createCriteria(DataSetSlotDto.class)
                .add(Restrictions.eq("dataSetId", dsId))
                .addOrder(Order.asc("slotId"))
                .setProjection(p)
                .setResultTransformer(new ResultTransformer() {
                    @Override
                    public Object transformTuple(Object[] tuple, String[] aliases) {
                        DataSetSlotDto slot = new DataSetSlotDto();
                        slot.setSlotId(((Number)tuple[0]).intValue());
                        slot.setDataSetId(((Number)tuple[1]).longValue());
                        Reader input = null;
                        try {
                            // The CLOB is read as characters and stored as bytes in the protocol
                            // charset; a null stream or any read error leaves an empty array,
                            // which later counts as zero records.
                            input = ((Clob)tuple[2]).getCharacterStream();
                            if (input != null) {
                                try {
                                    slot.setRecords(IOUtils.toByteArray(input, Const.Protocol.CHARSET));
                                } finally {
                                    IOUtils.closeQuietly(input);
                                }
                            } else {
                                slot.setRecords(ArrayUtils.EMPTY_BYTE_ARRAY);
                            }
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            slot.setRecords(ArrayUtils.EMPTY_BYTE_ARRAY);
                        }
                        return slot;
                    }

                    @Override
                    public List transformList(List collection) {
                        return collection;
                    }
                })
                .list();
    }

    /**
     * The records are deleted through the named query before the data set row, both keyed by the
     * same id.
     */
    private void deleteDataSet(Session session, Long id) {
        log.debug("Delete DS " + id);
        session.getNamedQuery("deleteDataRecords").setParameter(0, id, LongType.INSTANCE).executeUpdate();
        session.createQuery("delete from DataSet where id = ?0").setParameter(0, id, LongType.INSTANCE).executeUpdate();
        session.flush();
    }
}

/*
 * Merges two bundled CSV lists into the data set of watch list 2. Records are matched by a key
 * built from their first two values parsed as longs. Rows of the main CSV are added only when
 * their key is new, and rows of the deprecated CSV are removed by key. The data set is saved only
 * if either step changed something.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OfdcServiceDataSet2UpdateAction extends ServiceDataSetUpdateAction {
    @Override
    protected String getServiceName() {
        return "ofdc_service";
    }

    @Override
    protected int getWatchListId() {
        return 2;
    }

    @Override
    protected String getCsvResource() {
        return "conf/services/ofdc_data_set_2.csv";
    }

    private String getCsvDeprecatedResource() {
        return "conf/services/ofdc_data_set_2_deprecated.csv";
    }

    @Override
    protected void update(IDataSetDao dsDao, DataSetDto ds) {
        // Key has no equals or hashCode, so this comparator alone decides which keys match. It
        // also fixes the saved order: by the first value, then the second.
        final Map<Key, DataRecordDto> records = new TreeMap<>(
                Comparator.<Key>comparingLong(k -> k.pen).thenComparingLong(k -> k.ie));
        ds.getDataRecords().forEach(r -> records.put(toKey(r), r));
        final List<DataRecordDto> update = readDataRecords(getCsvResource());
        // An empty main CSV ends the update before the deprecated list is applied.
        if (update.isEmpty()) {
            log.warn(getCsvResource() + " not entries, break update");
            return;
        }
        int updatedCnt = 0;
        for (DataRecordDto r : update) {
            // An existing key keeps its stored record, so CSV rows never overwrite values; only
            // new keys count as added.
            if (records.putIfAbsent(toKey(r), r) == null) updatedCnt++;
        }
        final List<DataRecordDto> remove = readDataRecords(getCsvDeprecatedResource());
        int removedCnt = 0;
        for (DataRecordDto r : remove) {
            if (records.remove(toKey(r)) != null) removedCnt++;
        }
        if (updatedCnt > 0 || removedCnt > 0) {
            ds.setDataRecords(new ArrayList<>(records.values()));
            dsDao.saveOrUpdateDataSet(ds);
            log.debug("Data set \"" + ds.getName() + "\" new size: " + ds.getTotal() +
                    ", added: " + updatedCnt + ", removed: " + removedCnt);
        } else {
            log.debug("Data set \"" + ds.getName() + "\" is up-to-date");
        }
    }

    /**
     * Both values must be decimal longs, or Long.parseLong throws NumberFormatException and the
     * update stops.
     */
    private static Key toKey(DataRecordDto r) {
        return new Key(Long.parseLong(r.getValue(0)), Long.parseLong(r.getValue(1)));
    }

    private static class Key {
        private final long pen;
        private final long ie;

        public Key(long pen, long ie) {
            this.pen = pen;
            this.ie = ie;
        }
    }
}

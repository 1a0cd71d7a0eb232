/*
 * Merges the bundled dictionary CSV into the data set of watch list 1, keyed by the first value
 * parsed as an int. Unknown keys are added. A known key is replaced only when its second value
 * differs, and then the stored third value is copied into the new row whenever it differed from
 * the stored second. The set is saved only when something was added or updated.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public final class OutputDictionaryUpdateAction extends ServiceDataSetUpdateAction {
    @Override
    protected String getServiceName() {
        return "output_dict_service";
    }

    @Override
    protected int getWatchListId() {
        return 1;
    }

    @Override
    protected String getCsvResource() {
        return "conf/services/output_dict_1.csv";
    }

    @Override
    protected void update(IDataSetDao dsDao, DataSetDto ds) {
        // Ascending int keys set the order of the saved list; if the stored set holds a duplicate
        // key, the later record wins.
        final Map<Integer, DataRecordDto> records = new TreeMap<>();
        ds.getDataRecords().forEach(r -> records.put(Integer.parseInt(r.getValue(0)), r));
        final List<DataRecordDto> update = readDataRecords(getCsvResource());
        if (update.isEmpty()) {
            log.warn(getCsvResource() + " not entries, break update");
            return;
        }
        // AtomicInteger gives the compute lambda a counter it can change, since locals it captures
        // must be effectively final.
        final AtomicInteger added = new AtomicInteger();
        final AtomicInteger updated = new AtomicInteger();
        for (DataRecordDto r : update) {
            // Example: stored ["5","A","X"] and CSV ["5","B","B"] give ["5","B","X"], counted as
            // updated. Stored ["5","A","A"] gives the CSV row unchanged. An equal second value
            // keeps the stored record and counts nothing.
            records.compute(Integer.parseInt(r.getValue(0)), (k, old) -> {
                if (old == null) added.getAndIncrement();
                else {
                    final String[] oldValues = old.getStringValues();
                    final String[] newValues = r.getStringValues();
                    if (StringUtils.equals(oldValues[1], newValues[1])) return old;
                    else if (!StringUtils.equals(oldValues[1], oldValues[2]))
                        r.setValue(2, oldValues[2]);
                    updated.getAndIncrement();
                }
                return r;
            });
        }
        if (added.get() > 0 || updated.get() > 0) {
            ds.setDataRecords(new ArrayList<>(records.values()));
            dsDao.saveOrUpdateDataSet(ds);
            log.debug("Data set \"" + ds.getName() + "\" new size: " + ds.getTotal() +
                    ", added: " + added.get() + ", updated: " + updated.get());
        } else {
            log.debug("Data set \"" + ds.getName() + "\" is up-to-date");
        }
    }
}

/*
 * Validates watch list 1 of output_dict_service. In each record the first value must be an
 * unsigned integer not seen before, and the second and third values must be non-empty and unique
 * within their own column. Any failure throws WatchListException, naming the field through the
 * template's field option at the same index. A record list that is null or empty passes.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OutputDictWatchListValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "output_dict_service";
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }

        Set<Integer> idSet = new HashSet<>();
        Set<String> nameSet1 = new HashSet<>();
        Set<String> nameSet2 = new HashSet<>();

        for (DataRecordDto r : ds.getDataRecords()) {
            String[] values = r.getStringValues();
            // parseUnsignedInt throws NumberFormatException for empty, non-numeric or negative
            // text such as "-1"; "007" and "7" both become 7, so together they count as a
            // duplicate.
            if (!idSet.add(Integer.parseUnsignedInt(values[0]))) {
                onDuplicate(ds, values[0], 0);
            }
            // Each column has its own set, so one value may appear in both columns 1 and 2.
            validateValue(nameSet1, ds, values, 1);
            validateValue(nameSet2, ds, values, 2);
        }
    }

    /**
     * Expects values to hold at least idx + 1 entries and the template to define a field option at
     * idx.
     */
    private static void validateValue(Set<String> set, DataSetDto ds, String[] values, int idx) {
        String v = values[idx];
        if (StringUtils.isEmpty(v)) {
            throw new WatchListException("Empty "
                    + ((WLFieldOption) ds.getTemplate().getFieldOptions().get(idx)).getName()
                    + " field value isn't allowed");
        }

        if (!set.add(v)) {
            onDuplicate(ds, v, idx);
        }
    }

    /**
     * Always throws, so callers never continue past a duplicate.
     */
    private static void onDuplicate(DataSetDto ds, String v, int idx) {
        throw new WatchListException("Duplicate "
                + ((WLFieldOption) ds.getTemplate().getFieldOptions().get(idx)).getName() + ": " + v);
    }
}

package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;

class ServicesValidationUtils {

    @Deprecated
    public static void validateUniqueRecords(DataSetDto ds, int n) throws WatchListException {
        if(CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }

        // sort by raw value bytes so that duplicates end up next to each other
        DataRecordDto[] records = ds.getDataRecords().toArray(new DataRecordDto[ds.getDataRecords().size()]);
        Arrays.sort(records, (o1, o2) -> {
            if(o1.getSize() != o2.getSize()) {
                // All records must share one size. WatchListException is thrown from inside the
                // comparator, so it has to be unchecked.
                throw new WatchListException("Invalid data record size");
            }
            byte[] v1 = o1.getValues();
            byte[] v2 = o2.getValues();
            if(v1 == v2) {
                return 0;
            }
            if(v1 == null) {
                return -1;
            }
            if(v2 == null) {
                return 1;
            }

            int lMin = Math.min(v1.length, v2.length);
            for(int k = 0; k < lMin; k++) {
                byte b1 = v1[k];
                byte b2 = v2[k];
                if(b1 != b2) {
                    // Bytes compare as signed, so 0x80 (-128) sorts before 0x01. The difference
                    // stays within -255..255 and cannot overflow.
                    return b1-b2;
                }
            }

            return v1.length - v2.length;
        });

        DataRecordDto prevRec = records[0];
        for(int i = 1; i < records.length; i++) {
            DataRecordDto rec = records[i];
            // Checking neighbours is enough because records that match in their first n values
            // share a byte prefix, and the lexicographic sort keeps them adjacent.
            if(equalsFirstN(prevRec, rec, n)) {
                StringBuilder err = new StringBuilder("Duplicate tuple: ");
                err.append(rec.getValue(0));
                for(int j = 1; j < n; j++) {
                    err.append(", ").append(rec.getValue(j));
                }
                throw new WatchListException(err.toString());
            }
            prevRec = rec;
        }
    }

    // compares the first n zero-terminated values of both records
    private static boolean equalsFirstN(DataRecordDto rec1, DataRecordDto rec2, int n) {
        byte[] v1 = rec1.getValues();
        byte[] v2 = rec2.getValues();
        int lMin = Math.min(v1.length, v2.length);
        for(int i = 0; i < lMin; i++) {
            byte b1 = v1[i];
            if(b1 != v2[i]) {
                return false;
            }
            // A zero byte ends a value. The match succeeds at the n-th terminator.
            if(b1 == 0) {
                if(--n <= 0) {
                    return true;
                }
            }
        }
        return true;
    }

}

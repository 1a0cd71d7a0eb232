package com.lanvovel.nf2sl.data.dto;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders data records by their encoded values only, so it agrees with DataRecordDto.equals.
 */
public class DataRecordValuesComparator implements Comparator<DataRecordDto> {

    @Override
    public int compare(DataRecordDto r1, DataRecordDto r2) {
        return Arrays.compare(r1.getValues(), r2.getValues());
    }
}

/*
 * Rejects a watch list of PEN and IE ID records when an IE ID is outside 0 to 32767 or when two
 * records share the same PEN and IE ID pair. validate copies and sorts the records, then walks
 * them once, keeping only the previous pair for comparison.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordValuesComparator;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;

public class CustomIpfixIEValidator implements IServiceWatchListValidator {

    private static final int PEN_IDX = 0;
    private static final int IE_ID_IDX = 1;
    /**
     * The upper bound is inclusive: 32767 passes and 32768 throws.
     */
    private static final int MAX_IE_ID = 0x7FFF;


    @Override
    public String getServiceName() {
        return "ofdc_service";
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        if (CollectionUtils.isEmpty(ds.getDataRecords())) {
            return;
        }
        DataRecordDto[] records = ds.getDataRecords().toArray(new DataRecordDto[ds.getDataRecords().size()]);
        // Sorting puts equal PEN / IE ID pairs next to each other
        Arrays.sort(records, new DataRecordValuesComparator());

        String prevPen = null;
        int prevIE = 0;
        for (DataRecordDto rec : records) {
            String pen = rec.getValue(PEN_IDX);
            // A non-numeric IE ID makes parseInt throw NumberFormatException, not
            // WatchListException.
            int ie = Integer.parseInt(rec.getValue(IE_ID_IDX));
            if (ie < 0 || ie > MAX_IE_ID) {
                throw new WatchListException(String.format("Invalid IE ID: %d. Expected from %d to %d.",
                        ie, 0, MAX_IE_ID));
            }

            // The null check keeps the first record from matching the initial prevIE of 0. Only
            // the neighbour is compared, so duplicates are caught only because of the sort.
            if (prevPen != null && prevPen.equals(pen) && prevIE == ie) {
                throw new WatchListException(String.format("Duplicate PEN (%s) and IE ID (%s) pair", pen, ie));
            }

            prevPen = pen;
            prevIE = ie;
        }
    }
}

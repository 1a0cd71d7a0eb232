/*
 * Package-private static wrapper that hands the unique-record check on a data set straight to
 * ValidationUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

class ServicesValidationUtils {

    /**
     * Joined with {@link ValidationUtils#validateUniqueRecords(DataSetDto, int)}, which holds the
     * check.
     */
    @Deprecated
    public static void validateUniqueRecords(DataSetDto ds, int n) throws WatchListException {
        // Any WatchListException from the delegate reaches the caller unchanged, since nothing is
        // checked or caught here.
        ValidationUtils.validateUniqueRecords(ds, n);
    }

}

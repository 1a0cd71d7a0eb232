/*
 * Validates a data set for watch list 2 of module 10017, using the same uniqueness check and
 * argument as the IPv4 validator, so only the watch-list id differs.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class IPv6ServicesValidator implements IWatchListValidator {
    @Override
    public int getModuleId() {
        return 10017;
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // Any WatchListException from the check reaches the caller unchanged, since this method
        // has no handling of its own.
        ValidationUtils.validateUniqueRecords(ds, 3);
    }
}

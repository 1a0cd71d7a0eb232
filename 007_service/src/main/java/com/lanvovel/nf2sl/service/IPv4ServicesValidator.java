/*
 * Validates a data set for watch list 1 of module 10017 by passing it to a shared uniqueness check
 * on its records, with the argument 3.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class IPv4ServicesValidator implements IWatchListValidator {
    @Override
    public int getModuleId() {
        return 10017;
    }

    @Override
    public int getWatchListId() {
        // Together with module id 10017, this id sets it apart from the IPv6 validator, which
        // returns 2.
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        ValidationUtils.validateUniqueRecords(ds, 3);
    }
}

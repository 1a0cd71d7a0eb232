/*
 * Reports fixed module and watch list ids, and validates a data set only by delegating to the
 * shared IP uniqueness check in ValidationUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class IPv4ReputationValidator implements IWatchListValidator {
    @Override
    public int getModuleId() {
        return 10052;
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException{
        // No other checks run here, so all validation outcomes come from this call.
        ValidationUtils.validateIPUniqueness(ds, 0);
    }
}

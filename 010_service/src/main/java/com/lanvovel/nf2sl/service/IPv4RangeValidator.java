/*
 * Validates IPv4 ranges for a watch list, reporting fixed module and watch-list identifiers and
 * handing each data set to a shared utility.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4RangeValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        return 10053;
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // Any WatchListException thrown by the utility reaches the caller unchanged.
        InetAddressUtils.validateIPv4Ranges(ds);
    }
}

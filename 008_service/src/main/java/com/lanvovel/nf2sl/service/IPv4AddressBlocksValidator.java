/*
 * Validator for watch list 3 of module 10040 that hands the whole DataSetDto to one
 * InetAddressUtils range check and adds no logic of its own.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4AddressBlocksValidator implements IWatchListValidator {
    @Override
    public int getModuleId() {
        return 10040;
    }

    @Override
    public int getWatchListId() {
        return 3;
    }

    @Override
    public void validate(DataSetDto watchList) throws WatchListException {
        // Any WatchListException from this check propagates to the caller unchanged.
        InetAddressUtils.validateIPv4IntRanges(watchList);
    }
}

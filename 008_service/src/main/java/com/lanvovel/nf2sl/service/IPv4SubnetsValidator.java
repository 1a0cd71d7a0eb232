/*
 * Validator for watch list 2 of module 10040 that hands the whole DataSetDto to InetAddressUtils'
 * subnet check and adds no logic of its own.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4SubnetsValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        return 10040;
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto watchList) throws WatchListException {
        // Any WatchListException from this check propagates to the caller unchanged.
        InetAddressUtils.validateIPv4Subnets(watchList);
    }
}

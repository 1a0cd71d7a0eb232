/*
 * Implements a watch-list validator with fixed module and watch-list identifiers, delegating each
 * data set's check to a shared IPv4 subnet utility.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4SubnetsValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        return 10567;
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // Any WatchListException thrown by the utility reaches the caller unchanged, since nothing
        // here catches it.
        InetAddressUtils.validateIPv4Subnets(ds);
    }

}

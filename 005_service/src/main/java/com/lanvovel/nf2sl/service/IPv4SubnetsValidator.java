/*
 * Checks a data set as IPv4 subnets for watch list 1 of module 10011, leaving all of the checking
 * to InetAddressUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4SubnetsValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        return 10011;
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // Any WatchListException from the utility is not caught here and reaches the caller.
        InetAddressUtils.validateIPv4Subnets(ds);
    }
}

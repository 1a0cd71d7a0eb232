/*
 * Checks a data set as IPv6 subnets for watch list 2 of module 10011, leaving all of the checking
 * to InetAddressUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv6SubnetsValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        // Same module id as the IPv4 validator, so only the watch list id tells the two apart.
        return 10011;
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        InetAddressUtils.validateIPv6Subnets(ds);
    }
}

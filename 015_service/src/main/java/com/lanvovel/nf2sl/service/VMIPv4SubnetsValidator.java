/*
 * Validates the data set for module 10180 and watch list 3 by handing the whole set to
 * InetAddressUtils.validateIPv4Subnets, which raises WatchListException on failure; the class has
 * no checks of its own.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class VMIPv4SubnetsValidator implements IWatchListValidator {

    @Override
    public int getModuleId() {
        return 10180;
    }

    @Override
    public int getWatchListId() {
        return 3;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        InetAddressUtils.validateIPv4Subnets(ds);
    }
}

/*
 * Validates the ip2fqdn_service watch list with id 3 by passing the whole data set to the shared
 * IPv4 subnet check, which reports a bad entry with WatchListException.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class FqdnIPv4SubnetsValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "ip2fqdn_service";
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

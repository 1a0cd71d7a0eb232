/*
 * Validates watch list 2 of ip2fqdn_service with the same two ValidationUtils checks as the IPv4
 * validator, which owns list 1: IP uniqueness on column 0 and domain name on column 1.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class FqdnIPv6WatchListValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "ip2fqdn_service";
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        ValidationUtils.validateIPUniqueness(ds, 0);
        ValidationUtils.validateDomainName(ds, 1);
    }
}

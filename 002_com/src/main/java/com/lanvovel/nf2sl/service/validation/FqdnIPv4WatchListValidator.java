/*
 * Validates watch list 1 of ip2fqdn_service: column 0 goes to the IP uniqueness check and column 1
 * to the domain name check, both in ValidationUtils.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class FqdnIPv4WatchListValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "ip2fqdn_service";
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        // This runs first, so if it throws, the domain names are not checked.
        ValidationUtils.validateIPUniqueness(ds, 0);
        ValidationUtils.validateDomainName(ds, 1);
    }
}

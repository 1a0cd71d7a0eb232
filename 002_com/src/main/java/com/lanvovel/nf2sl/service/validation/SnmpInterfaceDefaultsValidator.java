/*
 * Checks "snmp_service" data sets for watch-list id 5 with ValidationUtils.validateUniqueRecords
 * and the argument 2, the same call SnmpIPv6InterfaceDefaultsValidator makes under id 7.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class SnmpInterfaceDefaultsValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "snmp_service";
    }

    @Override
    public int getWatchListId() {
        return 5;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        ValidationUtils.validateUniqueRecords(ds, 2);
    }

}

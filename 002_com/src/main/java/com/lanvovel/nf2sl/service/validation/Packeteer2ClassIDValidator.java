/*
 * Validates watch list 1 of ofdc_service by handing the whole data set to
 * ValidationUtils.validateClassIDUniqueness, with no column index; list 2 of that service is
 * handled by CustomIpfixIEValidator.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class Packeteer2ClassIDValidator implements IServiceWatchListValidator {

    @Override
    public String getServiceName() {
        return "ofdc_service";
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
        ValidationUtils.validateClassIDUniqueness(ds);
    }
}

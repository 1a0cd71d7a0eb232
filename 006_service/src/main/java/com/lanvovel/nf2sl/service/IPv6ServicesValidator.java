/*
 * Pairs module 10014 with watch list 2 and runs the same uniqueness check as the IPv4 services
 * validator, with the same argument 3.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class IPv6ServicesValidator implements IWatchListValidator {
	
	@Override
	public int getModuleId() {
		return 10014;
	}
	
	@Override
	public int getWatchListId() {
		return 2;
	}
	
	@Override
	public void validate(DataSetDto ds) throws WatchListException {
		// Any WatchListException from the check propagates unchanged.
		ValidationUtils.validateUniqueRecords(ds, 3);
	}
}

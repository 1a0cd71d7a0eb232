/*
 * Pairs module 10014 with watch list 1 and checks that list's data set by passing it, with the
 * argument 3, to a shared uniqueness rule in ValidationUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

public class IPv4ServicesValidator implements IWatchListValidator {
	
	@Override
	public int getModuleId() {
		return 10014;
	}
	
	@Override
	public int getWatchListId() {
		return 1;
	}
	
	@Override
	public void validate(DataSetDto ds) throws WatchListException {
		// Nothing is caught here, so any WatchListException from the check reaches the caller.
		ValidationUtils.validateUniqueRecords(ds, 3);
	}
}

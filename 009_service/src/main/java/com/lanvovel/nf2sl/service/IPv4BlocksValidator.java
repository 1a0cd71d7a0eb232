/*
 * Checks a data set for watch list 2 of module 10967 by handing it to
 * InetAddressUtils.validateIPv4IntRanges.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4BlocksValidator implements IWatchListValidator {

	@Override
	public int getModuleId() {
		return 10967;
	}

	@Override
	public int getWatchListId() {
		return 2;
	}

	@Override
	public void validate(final DataSetDto ds) throws WatchListException {
		// A WatchListException from the range check goes straight to the caller; none is caught
		// here.
		InetAddressUtils.validateIPv4IntRanges(ds);
	}
}

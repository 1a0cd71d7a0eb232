/*
 * Pairs module 10014 with watch list 3 and validates that list's data set as IPv4 subnets by
 * handing it to InetAddressUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4SubnetsValidator implements IWatchListValidator {
	
	@Override
	public int getModuleId() {
		return 10014;
	}
	
	@Override
	public int getWatchListId() {
		return 3;
	}

	@Override
	public void validate(DataSetDto ds) throws WatchListException {
		// Nothing is caught here, so any WatchListException reaches the caller.
		InetAddressUtils.validateIPv4Subnets(ds);
	}

}

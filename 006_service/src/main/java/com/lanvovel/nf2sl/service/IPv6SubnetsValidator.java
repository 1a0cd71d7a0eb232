/*
 * Pairs module 10014 with watch list 4 and validates that list's data set as IPv6 subnets through
 * InetAddressUtils.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv6SubnetsValidator implements IWatchListValidator {
	
	@Override
	public int getModuleId() {
		return 10014;
	}
	
	@Override
	public int getWatchListId() {
		return 4;
	}
	
	@Override
	public void validate(DataSetDto ds) throws WatchListException {
		// Nothing is caught here, so any WatchListException reaches the caller.
		InetAddressUtils.validateIPv6Subnets(ds);
	}

}

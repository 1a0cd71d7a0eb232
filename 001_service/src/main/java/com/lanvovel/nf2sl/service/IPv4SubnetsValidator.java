/*
 * Checks a data set for watch list 7 of module 10062 by passing the whole set to
 * InetAddressUtils.validateIPv4Subnets.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class IPv4SubnetsValidator implements IWatchListValidator {

	@Override
	public int getModuleId() {
		return 10062;
	}

	@Override
	public int getWatchListId() {
		return 7;
	}

	@Override
	public void validate(final DataSetDto ds) throws WatchListException {
		// No port/protocol grouping happens here, unlike AppIPv4Validator, which hands the subnet
		// check one sorted group at a time.
		InetAddressUtils.validateIPv4Subnets(ds);
	}
}

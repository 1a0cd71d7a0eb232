/*
 * Checks a data set for watch list 18 of module 10062 by passing the whole set, ungrouped, to
 * InetAddressUtils.validateIPv4IntRanges.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

public class GeoCountryIPv4Validator implements IWatchListValidator {

	@Override
	public int getModuleId() {
		return 10062;
	}

	@Override
	public int getWatchListId() {
		// Only this id sets it apart from GeoCityIPv4Validator, which runs the same range check.
		return 18;
	}

	@Override
	public void validate(final DataSetDto ds) throws WatchListException {
		InetAddressUtils.validateIPv4IntRanges(ds);
	}
}

package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ValidationUtils;

/**
 * Validator implementation for the IPv4 reputation watch list.
 *
 */
public class IPv4ReputationValidator implements IWatchListValidator {

	/**
	 * Specifies ID of module which owns this validator.
	 *
	 * {@inheritDoc }
	 */
	@Override
	public int getModuleId() {
		return 10967;
	}

	/**
	 * Specifies ID of the watch list this validator is prepared for.
	 *
	 * {@inheritDoc }
	 */
	@Override
	public int getWatchListId() {
		// Shares module 10967 with IPv4BlocksValidator, so watch list 1 versus 2 is the only
		// difference between their IDs.
		return 1;
	}

	/**
	 * Only uniqueness is checked here, not IPv4 ranges.
	 */
	@Override
	public void validate(final DataSetDto ds) throws WatchListException {
		ValidationUtils.validateIPUniqueness(ds, 0);
	}
}

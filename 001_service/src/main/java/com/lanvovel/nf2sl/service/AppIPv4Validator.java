package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.List;

/**
 * App IPv4 (port, proto, ipv4-ip-mask) validator.
 * Sorts the data entries by port and protocol and validates the IPv4 subnets of each port/protocol group.
 */
public class AppIPv4Validator extends AppSubnetValidator {

	@Override
	public int getWatchListId() {
		return 20;
	}

	/**
	 * Called once per port/protocol group, so each IPv4 subnet is checked only against records
	 * sharing its port and protocol.
	 */
	@Override
	protected void validateSubnets(List<DataRecordDto> records) {
		InetAddressUtils.validateIPv4Subnets(records);
	}
}

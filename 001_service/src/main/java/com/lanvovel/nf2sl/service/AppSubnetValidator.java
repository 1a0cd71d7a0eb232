package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Generic Subnet (any subnets) validator. Sorts the data entries by port and protocol and validates the subnets
 * of each port/protocol group.
 */
public abstract class AppSubnetValidator implements IWatchListValidator {

	private static final int PORT_IDX = 2;
	private static final int PROTOCOL_IDX = 3;

	public AppSubnetValidator() {
		super();
	}

	@Override
	public int getModuleId() {
		return 10062;
	}

	@Override
	public void validate(final DataSetDto ds) throws WatchListException {
		if (CollectionUtils.isEmpty(ds.getDataRecords())) {
			// nothing to validate
			return;
		}
		// Sorts a copy so the data set's own record order stays unchanged; sorting makes equal
		// port/protocol pairs adjacent.
		final List<DataRecordDto> records = new ArrayList<>(ds.getDataRecords());
		records.sort(Comparator.comparing((DataRecordDto record) -> record.getValue(PORT_IDX))
			.thenComparing(record -> record.getValue(PROTOCOL_IDX)));
		// The early return guarantees at least one record here.
		String port = records.get(0).getValue(PORT_IDX);
		String protocol = records.get(0).getValue(PROTOCOL_IDX);
		int startIdx = 0;
		for (int i = 1; i < records.size(); i++) {
			final DataRecordDto r = records.get(i);
			if (!port.equals(r.getValue(PORT_IDX)) || !protocol.equals(r.getValue(PROTOCOL_IDX))) {
				// new port/protocol
				port = r.getValue(PORT_IDX);
				protocol = r.getValue(PROTOCOL_IDX);
				// Validates the finished group, a view of records startIdx to i-1.
				validateSubnets(records.subList(startIdx, i));
				startIdx = i;
			}
		}
		// The last group is never closed inside the loop, so it is validated here.
		validateSubnets(records.subList(startIdx, records.size()));
	}

	/**
	 * Implemented by the specific subnet validator.
	 * @param records the records of one port/protocol group
	 */
	protected abstract void validateSubnets(List<DataRecordDto> records);

}

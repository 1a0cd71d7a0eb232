/*
 * Groups a data set's records by the value at index 2 and hands each group separately to
 * InetAddressUtils.validateIPv6Subnets, so records are checked only against others with the same
 * destination value. It is registered under "repeater_service" with watch-list id 2.
 */
package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prevent adding of duplicate/contradictory subnets to the same dest. IP.
 */
public class RepeaterWatchListIPv6Validator implements IServiceWatchListValidator {

    private static final int DEST_IP_IDX = 2;

    @Override
    public String getServiceName() {
        return "repeater_service";
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    public void validate(DataSetDto ds) throws WatchListException {

        final Map<String, List<DataRecordDto>> subnetsByDest = new HashMap<>();
        for (final DataRecordDto rec : ds.getDataRecords()) {
            final String destIp = rec.getValue(DEST_IP_IDX);
            // Records keep their input order within a group, and a null value is a valid HashMap
            // key, so such records are grouped together.
            subnetsByDest.computeIfAbsent(destIp, k -> new ArrayList<>()).add(rec);
        }
        subnetsByDest.forEach((dst, records) -> InetAddressUtils.validateIPv6Subnets(records));
    }

}

/*
 * Before a data set is saved, merges records that share an IPv4 address into one record per
 * address. Each merged record carries that address's feed names, shortened to the length of the
 * second template field. The parent's checks run first, and the rebuilt list replaces the set's
 * records.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.validation.Feed;
import com.lanvovel.nf2sl.service.validation.ThreatFeedsValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ThreatFeedsValidator10051 extends ThreatFeedsValidator {

    public int getModuleId() { return 10051; }
    
    public int getWatchListId() { return 1; }

    @Override
    public void beforeSave(DataSetDto dsOld, DataSetDto dsNew) {

        super.beforeSave(dsOld, dsNew);

        //nothing to validate in this special case
        if (dsNew.getDataRecords().size() <= 1) return;

        // group feed names per ip
        Map<Integer, Feed> repMap = new TreeMap<>(Integer::compareUnsigned);
        for (DataRecordDto r : dsNew.getDataRecords()) {
            String[] values = r.getStringValues();
            // Column 0 holds the IPv4 address and column 1 the feed name; the address becomes an
            // int map key.
            Integer ip = InetAddressUtils.ip4StringToInt(values[0]);
            String feed = values[1];
            Feed fr = repMap.get(ip);

            // The first record for an address starts a new Feed; later records for it are added to
            // that Feed.
            if (fr == null) {
                repMap.put(ip, new Feed(feed));
                continue;
            }
            fr.add(feed);
        }
        // abbreviate feeds string value
        int maxFeedLength = dsNew.getTemplate().getFields().get(1).getLength();
        List<DataRecordDto> records = new ArrayList<>(repMap.size());
        repMap.forEach((ip, fr) -> {
            records.add(new DataRecordDto(new String[] {
                InetAddressUtils.ip4ToString(ip), StringUtils.abbreviate(fr.getFeeds(), maxFeedLength)
            }));
        });
        dsNew.setDataRecords(records);
    }
}

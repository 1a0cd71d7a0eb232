package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Validator of the threat feeds keyed by IPv4 address.
 */
public class ThreatFeedsValidator10062 extends AbstractThreatFeedsValidator10062<Integer> {

    public int getWatchListId() {
        return 17;
    }

    @Override
    protected Map<Integer, FeedReputation> buildReputationMap() {
        // IPv4 addresses are ordered as unsigned 32-bit values.
        return new TreeMap<>(Integer::compareUnsigned);
    }

    @Override
    protected Integer parseIP(String s) {
        return InetAddressUtils.ip4StringToInt(s);
    }

    @Override
    protected String formatIP(Integer ip) {
        return InetAddressUtils.ip4ToString(ip);
    }
}

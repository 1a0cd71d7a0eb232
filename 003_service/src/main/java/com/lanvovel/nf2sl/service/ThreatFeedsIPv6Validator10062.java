/*
 * Supplies the IPv6 form of the merge. Addresses are parsed to Int128 keys and formatted back to
 * text. A TreeMap with natural Int128 ordering makes the merged records come out sorted by that
 * ordering.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;

import java.util.Map;
import java.util.TreeMap;

/**
 * Validator of the threat feeds keyed by IPv6 address.
 */
public class ThreatFeedsIPv6Validator10062 extends AbstractThreatFeedsValidator10062<Int128> {

    public int getWatchListId() {
        return 29;
    }

    @Override
    protected Map<Int128, FeedReputation> buildReputationMap() {
        return new TreeMap<>();
    }

    @Override
    protected Int128 parseIP(String s) {
        return InetAddressUtils.ip6StringToInt128(s);
    }

    @Override
    protected String formatIP(Int128 ip) {
        return InetAddressUtils.ip6ToString(ip);
    }
}

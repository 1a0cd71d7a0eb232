package com.lanvovel.nf2sl.service.entity;

import java.util.List;

/**
 * The SNMP devices (management addresses) one peer of a pool is to poll, with the assignment
 * epoch.
 */
public class SnmpSlice {

    private long epoch;
    private Integer poolId;
    private List<String> mgmtIps;

    private SnmpSlice() {
    }

    public SnmpSlice(long epoch, Integer poolId, List<String> mgmtIps) {
        this.epoch = epoch;
        this.poolId = poolId;
        this.mgmtIps = mgmtIps;
    }

    public long getEpoch() {
        return epoch;
    }

    public Integer getPoolId() {
        return poolId;
    }

    public List<String> getMgmtIps() {
        return mgmtIps;
    }
}

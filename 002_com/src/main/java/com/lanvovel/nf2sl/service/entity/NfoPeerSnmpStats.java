package com.lanvovel.nf2sl.service.entity;

/**
 * The SNMP assignment state a peer reports: the assignment epoch it applied, the inventory it
 * holds, and whether it supports leases and has stopped polling.
 */
public class NfoPeerSnmpStats {

    private long appliedAssignmentEpoch;
    private String inventoryHash;
    private int inventoryDeviceCount;
    private boolean assignmentLeaseSupported;
    private boolean assignmentPollingStopped;

    public long getAppliedAssignmentEpoch() {
        return appliedAssignmentEpoch;
    }

    public String getInventoryHash() {
        return inventoryHash;
    }

    public int getInventoryDeviceCount() {
        return inventoryDeviceCount;
    }

    public boolean isAssignmentLeaseSupported() {
        return assignmentLeaseSupported;
    }

    public boolean isAssignmentPollingStopped() {
        return assignmentPollingStopped;
    }
}

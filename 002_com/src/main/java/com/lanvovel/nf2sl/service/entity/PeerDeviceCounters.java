/*
 * Holds a peer's per-device counters as a list of Items, one per device address. Neither class has
 * a setter or a constructor with arguments, so the rest of the code can only read it.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.List;

/**
 * A peer's per-device counters: SNMP requests (polls and enrichment lookups) and flow messages.
 */
public class PeerDeviceCounters {

    /**
     * Null when nothing filled it. Callers must check for null before iterating.
     */
    private List<Item> devices;

    public List<Item> getDevices() {
        return devices;
    }

    /**
     * One device's figures. snmpRequests sits next to the separate poll and enrichment counts, and
     * this class does not compute it from them.
     */
    public static class Item {

        private String address;
        private long snmpRequests;
        private long pollRequests;
        private long enrichRequests;
        private long messages;
        private long messageRate;

        public String getAddress() {
            return address;
        }

        public long getSnmpRequests() {
            return snmpRequests;
        }

        public long getPollRequests() {
            return pollRequests;
        }

        public long getEnrichRequests() {
            return enrichRequests;
        }

        public long getMessages() {
            return messages;
        }

        public long getMessageRate() {
            return messageRate;
        }
    }
}

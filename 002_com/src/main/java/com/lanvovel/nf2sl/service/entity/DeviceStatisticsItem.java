package com.lanvovel.nf2sl.service.entity;

/**
 * Flow engine counters of one device: messages received (total and rate) and SNMP requests.
 * The values are unsigned 64-bit.
 */
public class DeviceStatisticsItem {

    private final String deviceIp;
    private long total;
    private long rate;
    private long snmpRequests;

    public DeviceStatisticsItem(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getRate() {
        return rate;
    }

    public void setRate(long rate) {
        this.rate = rate;
    }

    public long getSnmpRequests() {
        return snmpRequests;
    }

    public void setSnmpRequests(long snmpRequests) {
        this.snmpRequests = snmpRequests;
    }
}

package com.lanvovel.nf2sl.service.entity;

import java.util.List;

/**
 * The SNMP device inventory Central hands to its peers: the IPv4 and IPv6 device rows and the
 * credential rows, under one epoch and fingerprint.
 */
public class SnmpInventoryPayload {

    private long epoch;
    private String hash;
    private List<List<String>> ipv4Rows;
    private List<List<String>> ipv6Rows;
    private List<List<String>> credentialRows;

    private SnmpInventoryPayload() {
    }

    public SnmpInventoryPayload(long epoch, String hash, List<List<String>> ipv4Rows, List<List<String>> ipv6Rows) {
        this.epoch = epoch;
        this.hash = hash;
        this.ipv4Rows = ipv4Rows;
        this.ipv6Rows = ipv6Rows;
    }

    public long getEpoch() {
        return epoch;
    }

    public String getHash() {
        return hash;
    }

    public List<List<String>> getIpv4Rows() {
        return ipv4Rows;
    }

    public List<List<String>> getIpv6Rows() {
        return ipv6Rows;
    }

    public List<List<String>> getCredentialRows() {
        return credentialRows;
    }

    public void setCredentialRows(List<List<String>> credentialRows) {
        this.credentialRows = credentialRows;
    }
}

/*
 * Describes a peer: its uuid key, name, address and port, version, last contact time and the id of
 * the output that sends to it. The copy constructor duplicates another instance field by field.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

/**
 * Stored part of a peer known to NFO Central, keyed by its uuid. logServerId is the id of the
 * load-balancer output that sends to the peer.
 */
public class NfoPeerDto {

    private String uuid;
    private String name;
    private String ipAddress;
    private int port;
    private String version;
    private Date lastSeen;
    /**
     * Defaults to 0 until set.
     */
    private long logServerId;

    public NfoPeerDto() {
    }

    /**
     * Copies every field. The lastSeen Date is shared rather than cloned, so mutating it through
     * one object changes the other.
     */
    public NfoPeerDto(NfoPeerDto peer) {
        this.uuid = peer.getUuid();
        this.name = peer.getName();
        this.ipAddress = peer.getIpAddress();
        this.port = peer.getPort();
        this.version = peer.getVersion();
        this.lastSeen = peer.getLastSeen();
        this.logServerId = peer.getLogServerId();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLogServerId() {
        return logServerId;
    }

    public void setLogServerId(long logServerId) {
        this.logServerId = logServerId;
    }
}

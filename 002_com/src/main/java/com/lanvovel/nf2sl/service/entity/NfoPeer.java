package com.lanvovel.nf2sl.service.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanvovel.nf2sl.data.dto.NfoPeerDto;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A peer as sent in its heartbeat and kept by NFO Central: the stored peer plus its live state,
 * metrics and load-balancer pool.
 */
@XmlRootElement(name = "peer")
@XmlType(name = "peer")
public class NfoPeer extends NfoPeerDto {

    private String serverStatus;
    private Date serverStartTime;
    private NfoPeerStatus peerStatus;
    private long lastSeenNanos;
    private Integer poolId;
    private NfoPeerMetrics metrics;

    public NfoPeer() {
    }

    /**
     * A stored peer; its live state is unknown until its next heartbeat.
     */
    public NfoPeer(NfoPeerDto dto) {
        super(dto);
    }

    /**
     * The flow engine state, a ServerState name.
     */
    public String getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(String serverStatus) {
        this.serverStatus = serverStatus;
    }

    public Date getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(Date serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public NfoPeerStatus getPeerStatus() {
        return peerStatus;
    }

    public void setPeerStatus(NfoPeerStatus peerStatus) {
        this.peerStatus = peerStatus;
    }

    /**
     * System.nanoTime() of the last heartbeat; meaningful only in this JVM.
     */
    @JsonIgnore
    @XmlTransient
    public long getLastSeenNanos() {
        return lastSeenNanos;
    }

    public void setLastSeenNanos(long lastSeenNanos) {
        this.lastSeenNanos = lastSeenNanos;
    }

    /**
     * The load-balancer pool, null when the peer is in none.
     */
    public Integer getPoolId() {
        return poolId;
    }

    public void setPoolId(Integer poolId) {
        this.poolId = poolId;
    }

    public NfoPeerMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(NfoPeerMetrics metrics) {
        this.metrics = metrics;
    }
}

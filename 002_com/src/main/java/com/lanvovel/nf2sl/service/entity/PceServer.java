/*
 * Describes one flow engine server: a numeric id, a pceId string, a socket address, a start time
 * and a map of static configuration entries keyed by integer. It can be built empty, from an id
 * and pceId, or from a stored ServerDto. The ServerDto path decodes the stored address and port
 * into an InetSocketAddress.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ServerDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A flow engine server. A new one (from a configuration request) starts now; one restored from
 * the database keeps its stored start time.
 */
public class PceServer implements IPceServer {

    private long id;
    private String pceId;
    private InetSocketAddress socketAddress;
    /**
     * The initializer runs in every constructor, so each new instance is stamped with the current
     * time. There is no setter, so only the ServerDto constructor can replace this value
     * afterwards.
     */
    private Date startTime = new Date();
    /**
     * Starts empty and mutable. The getter returns this same map, so changes a caller makes to it
     * are seen here; the setter swaps in the caller's map itself.
     */
    private Map<Integer, String> staticConfiguration = new HashMap<>();

    public PceServer() {
    }

    public PceServer(long id, String pceId) {
        this.id = id;
        this.pceId = pceId;
    }

    public PceServer(ServerDto dto) throws UnknownHostException {
        this(dto.getId(), dto.getPceId());
        // If InetAddressUtils.decodeAddress throws UnknownHostException, the exception leaves the
        // constructor, no object is created and the start time step below never runs.
        this.socketAddress = new InetSocketAddress(InetAddressUtils.decodeAddress(dto.getAddress()), dto.getPort());
        // A null stored start time keeps the construction time, so a restored server always has a
        // non-null start time.
        if (dto.getStartTime() != null) {
            this.startTime = dto.getStartTime();
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getPceId() {
        return pceId;
    }

    @Override
    public void setPceId(String pceId) {
        this.pceId = pceId;
    }

    @Override
    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    @Override
    public void setSocketAddress(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public Map<Integer, String> getStaticConfiguration() {
        return staticConfiguration;
    }

    @Override
    public void setStaticConfiguration(Map<Integer, String> staticConfiguration) {
        this.staticConfiguration = staticConfiguration;
    }
}

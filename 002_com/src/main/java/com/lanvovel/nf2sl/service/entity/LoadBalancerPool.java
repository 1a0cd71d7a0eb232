/*
 * A mutable pool entity, created either empty for a new pool (id -1, no peers) or from a stored
 * NfoPeerPoolDto. The peer list is separate state that callers fill in or replace.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.NfoPeerPoolDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A load-balancer pool of peers with the configuration tag its peers apply. A negative id marks
 * a pool not saved yet.
 */
@XmlRootElement(name = "lbPool")
@XmlType(name = "lbPool")
public class LoadBalancerPool {

    /**
     * The id stays at -1, the not-yet-saved marker, until setId is called.
     */
    private int id = -1;
    private String name;
    private String configTag;
    private List<LoadBalancerPeer> peers = new ArrayList<>();

    public LoadBalancerPool() {
    }

    /**
     * Only the id, name and config tag come from the DTO; the peer list starts empty and must be
     * filled separately.
     */
    public LoadBalancerPool(NfoPeerPoolDto dto) {
        this.id = dto.getId();
        this.name = dto.getName();
        this.configTag = dto.getConfigTag();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    /**
     * Returns the live list, so adding to it changes this pool.
     */
    public List<LoadBalancerPeer> getPeers() {
        return peers;
    }

    public void setPeers(List<LoadBalancerPeer> peers) {
        this.peers = peers;
    }
}

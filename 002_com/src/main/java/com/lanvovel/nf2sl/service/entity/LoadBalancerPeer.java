/*
 * An immutable pair of a peer UUID and its weight, written to XML by field. JAXB uses the private
 * no-argument constructor to create instances before filling the fields.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A peer in a load-balancer pool with its share weight.
 */
@XmlType(name = "lbPeer")
@XmlAccessorType(XmlAccessType.FIELD)
public class LoadBalancerPeer {

    private String peerUuid;
    private int weight;

    private LoadBalancerPeer() {
    }

    /**
     * There are no checks, so a null UUID or a zero or negative weight is stored as given.
     */
    public LoadBalancerPeer(String peerUuid, int weight) {
        this.peerUuid = peerUuid;
        this.weight = weight;
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    public int getWeight() {
        return weight;
    }
}

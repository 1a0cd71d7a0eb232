/*
 * Pairs a licensing peer with its list of usage sums, fixed at construction. Only getters are
 * offered, and JAXB binds the two fields directly.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The daily licence use a peer reports to the licence manager.
 */
@XmlRootElement(name = "peerLicenseUsage")
@XmlType(name = "peerLicenseUsage")
@XmlAccessorType(XmlAccessType.FIELD)
public class PeerLicenseUsage {

    private LicensePeerDto peer;
    private List<LicenseUsageSum> usage;

    /**
     * JAXB needs a no-argument constructor to unmarshal, and FIELD access lets it fill the fields
     * without setters. Because the constructor is private, application code must supply both
     * values.
     */
    private PeerLicenseUsage() {
    }

    public PeerLicenseUsage(LicensePeerDto peer, List<LicenseUsageSum> usage) {
        this.peer = peer;
        this.usage = usage;
    }

    public LicensePeerDto getPeer() {
        return peer;
    }

    public List<LicenseUsageSum> getUsage() {
        return usage;
    }
}

/*
 * Pairs the peer columns with the per-day rows of licence use for XML output. Field access is set,
 * so JAXB creates instances through the private no-argument constructor and fills the fields
 * directly.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.LicensePeerDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Licence use per day and peer: the peers (columns) and one row per day.
 */
@XmlRootElement(name = "licenseUsageStat")
@XmlType(name = "licenseUsageStat")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseUsageStat {

    private List<LicensePeerDto> peerList;
    private List<DayLicenseUsage> usageList;

    private LicenseUsageStat() {
    }

    /**
     * Both lists are stored by reference. Each row's block values are meant to follow the order of
     * peerList.
     */
    public LicenseUsageStat(List<LicensePeerDto> peerList, List<DayLicenseUsage> usageList) {
        this.peerList = peerList;
        this.usageList = usageList;
    }

    public List<LicensePeerDto> getPeerList() {
        return peerList;
    }

    public List<DayLicenseUsage> getUsageList() {
        return usageList;
    }
}

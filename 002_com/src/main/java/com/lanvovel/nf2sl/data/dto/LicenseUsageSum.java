/*
 * Carries one day's licence and SNMP block totals over all nodes as an XML root element, with the
 * date written through the DayLicenseUsage adapter. Unlike LicenseUsageDto it overrides neither
 * equals nor hashCode, so instances compare by reference. The counts are boxed and stay null until
 * set.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.DayLicenseUsage;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Licence blocks used on one day, summed over the nodes.
 */
@XmlRootElement(name = "licenseUsageSum")
public class LicenseUsageSum {

    private LocalDate date;
    private Long blocks;
    private Long snmpBlocks;

    public LicenseUsageSum() {
    }

    public LicenseUsageSum(LocalDate date, Long blocks, Long snmpBlocks) {
        this.date = date;
        this.blocks = blocks;
        this.snmpBlocks = snmpBlocks;
    }

    @XmlJavaTypeAdapter(DayLicenseUsage.DateAdapter.class)
    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Long getBlocks() {
        return blocks;
    }

    public void setBlocks(Long blocks) {
        this.blocks = blocks;
    }

    public Long getSnmpBlocks() {
        return snmpBlocks;
    }

    public void setSnmpBlocks(Long snmpBlocks) {
        this.snmpBlocks = snmpBlocks;
    }
}

/*
 * Pairs a node uuid and a day with that day's licence and SNMP block counts and is an XML root
 * element, with the date written through the DayLicenseUsage adapter on its getter. Equality and
 * hash use only the uuid and the day, so two rows with different counts for the same node and day
 * collapse to one in a set or as a map key.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.DayLicenseUsage;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Licence blocks one node used on one day; the node uuid and the day are the key.
 */
@XmlRootElement(name = "licenseUsage")
public class LicenseUsageDto implements Serializable {

    private String nfoUuid;
    private LocalDate date;
    /**
     * Boxed, so the counts may be null; neither count takes part in equals or hashCode.
     */
    private Long blocks;
    private Long snmpBlocks;

    public LicenseUsageDto() {
    }

    public LicenseUsageDto(String nfoUuid, LocalDate date, Long blocks, Long snmpBlocks) {
        this.nfoUuid = nfoUuid;
        this.date = date;
        this.blocks = blocks;
        this.snmpBlocks = snmpBlocks;
    }

    public String getNfoUuid() {
        return nfoUuid;
    }

    public void setNfoUuid(String nfoUuid) {
        this.nfoUuid = nfoUuid;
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

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets nulls match, e.g. two rows with a null uuid and the same day are
        // equal; hashCode hashes the same two fields.
        return this == o || o instanceof LicenseUsageDto
                && Objects.equals(nfoUuid, ((LicenseUsageDto) o).getNfoUuid())
                && Objects.equals(date, ((LicenseUsageDto) o).getDate());
    }

    @Override
    public int hashCode() {
        return Objects.hash(nfoUuid, date);
    }
}

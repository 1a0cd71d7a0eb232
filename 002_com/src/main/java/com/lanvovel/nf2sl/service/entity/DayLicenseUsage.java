package com.lanvovel.nf2sl.service.entity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One day of licence use: the blocks and SNMP blocks of each peer (null where a peer reported
 * nothing), in the peer order of the enclosing statistics, and the day's total blocks.
 */
@XmlType(name = "dayLicenseUsage")
@XmlAccessorType(XmlAccessType.FIELD)
public class DayLicenseUsage {

    @XmlJavaTypeAdapter(DateAdapter.class)
    private LocalDate date;
    private long total;
    private List<Long> blocks;
    private List<Long> snmpBlocks;

    private DayLicenseUsage() {
    }

    public DayLicenseUsage(LocalDate date, Long[] blocks, Long[] snmpBlocks) {
        this.date = date;
        this.blocks = Arrays.asList(blocks);
        this.snmpBlocks = Arrays.asList(snmpBlocks);
        this.total = this.blocks.stream().filter(Objects::nonNull).mapToLong(Long::longValue).sum();
    }

    public LocalDate getDate() {
        return date;
    }

    public long getTotal() {
        return total;
    }

    public List<Long> getBlocks() {
        return blocks;
    }

    /**
     * ISO dates, e.g. "2024-05-31".
     */
    public static class DateAdapter extends XmlAdapter<String, LocalDate> {

        @Override
        public LocalDate unmarshal(String v) {
            return v != null ? LocalDate.parse(v) : null;
        }

        @Override
        public String marshal(LocalDate v) {
            return v != null ? v.toString() : null;
        }
    }
}

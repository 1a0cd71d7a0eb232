package com.lanvovel.nf2sl.service.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A NetFlow/IPFIX exporter: the templates it sent (count and latest date) and the messages the
 * flow engine received from it. The message counters are unsigned 64-bit values in text.
 */
@XmlRootElement(name = "device")
@XmlType(name = "device")
public class NetFlowDevice {

    private String expIp;
    private int templatesCount;
    private Date modifiedDate;
    private String statTotal;
    private String statRate;

    public NetFlowDevice() {
    }

    public NetFlowDevice(String expIp, int templatesCount, Date modifiedDate, String statTotal, String statRate) {
        this.expIp = expIp;
        this.templatesCount = templatesCount;
        this.modifiedDate = modifiedDate;
        this.statTotal = statTotal;
        this.statRate = statRate;
    }

    public String getExpIp() {
        return expIp;
    }

    public void setExpIp(String expIp) {
        this.expIp = expIp;
    }

    public int getTemplatesCount() {
        return templatesCount;
    }

    public void incrementTemplatesCounter() {
        templatesCount++;
    }

    /**
     * When the latest template arrived.
     */
    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getStatTotal() {
        return statTotal;
    }

    public void setStatTotal(long statTotal) {
        this.statTotal = Long.toUnsignedString(statTotal);
    }

    public String getStatRate() {
        return statRate;
    }

    public void setStatRate(long statRate) {
        this.statRate = Long.toUnsignedString(statRate);
    }
}

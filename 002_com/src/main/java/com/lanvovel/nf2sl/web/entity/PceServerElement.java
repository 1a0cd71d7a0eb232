/*
 * Describes the flow engine for the REST layer and is filled through setters, with no logic of its
 * own. The id and port are boxed so they can be left null. The five collection fields are wildcard
 * ListElements, so each can carry items of any type or just a link and total.
 */
package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The flow engine as a resource: its identity and address when connected, its status and static
 * configuration, and links to its statistics, measurements and license usage.
 */
@XmlRootElement
public class PceServerElement {

    /**
     * Boxed, so id and port stay null when not set instead of defaulting to 0.
     */
    private Long id;
    private String pceId;
    private String address;
    private Integer port;
    /**
     * A separate object whose pid and state may themselves be null.
     */
    private ServerStatus status;
    /**
     * Wildcard type: the getters give no item type, so readers must know what each list holds.
     * Items may be null when only the link is set.
     */
    private ListElement<?> staticConfiguration;
    private ListElement<?> statistics;
    private ListElement<?> measurements;
    private ListElement<?> licenseUsage;
    private ListElement<?> licenseUsageSums;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPceId() {
        return pceId;
    }

    public void setPceId(String pceId) {
        this.pceId = pceId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }

    public ListElement<?> getStaticConfiguration() {
        return staticConfiguration;
    }

    public void setStaticConfiguration(ListElement<?> staticConfiguration) {
        this.staticConfiguration = staticConfiguration;
    }

    public ListElement<?> getStatistics() {
        return statistics;
    }

    public void setStatistics(ListElement<?> statistics) {
        this.statistics = statistics;
    }

    public ListElement<?> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(ListElement<?> measurements) {
        this.measurements = measurements;
    }

    public ListElement<?> getLicenseUsage() {
        return licenseUsage;
    }

    public void setLicenseUsage(ListElement<?> licenseUsage) {
        this.licenseUsage = licenseUsage;
    }

    public ListElement<?> getLicenseUsageSums() {
        return licenseUsageSums;
    }

    public void setLicenseUsageSums(ListElement<?> licenseUsageSums) {
        this.licenseUsageSums = licenseUsageSums;
    }
}

/*
 * Abstract base that holds what every updater record shares: the database id, the updater UID,
 * host, address, version text and API version. It keeps only plain fields with getters and
 * setters. Subclasses add their own data on top.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Updater identity and address, shared by the persistent updater and the updater entity.
 */
public abstract class UpdaterCommon {

    /**
     * Database key; it stays 0 until set, unlike updaterUID, which names the updater itself.
     */
    private long id;
    private String updaterUID;
    private String host;
    private String address;
    private String version;
    /**
     * Kept as a number apart from the version text.
     */
    private int apiVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUpdaterUID() {
        return updaterUID;
    }

    public void setUpdaterUID(String updaterUID) {
        this.updaterUID = updaterUID;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }
}

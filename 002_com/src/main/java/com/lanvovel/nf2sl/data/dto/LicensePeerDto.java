/*
 * Plain holder for a node's uuid, IP address and host name, filled either by the three-argument
 * constructor or by the setters after the no-argument one. It overrides neither equals nor
 * hashCode, so two instances describing the same node compare by reference.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Node whose licence usage is counted, known by its NFO uuid.
 */
public class LicensePeerDto {

    private String nfoUuid;
    private String ipAddress;
    private String hostname;

    public LicensePeerDto() {
    }

    public LicensePeerDto(String nfoUuid, String ipAddress, String hostname) {
        this.nfoUuid = nfoUuid;
        this.ipAddress = ipAddress;
        this.hostname = hostname;
    }

    public String getNfoUuid() {
        return nfoUuid;
    }

    public void setNfoUuid(String nfoUuid) {
        this.nfoUuid = nfoUuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}

package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

/**
 * The flow engine server this application controls, known by its PCE id. The address is kept in
 * its encoded text form.
 */
public class ServerDto {

    private long id;
    private String pceId;
    private String address;
    private int port;
    private Date startTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}

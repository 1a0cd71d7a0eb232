package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Process id and state of the flow engine; each is null when unknown.
 */
@XmlRootElement
public class ServerStatus {

    private Integer pid;
    private String state;

    public ServerStatus() {
    }

    public ServerStatus(Integer pid, String state) {
        this.pid = pid;
        this.state = state;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.NfoNodeDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This node's NFO Central settings as shown and edited by the user: its mode, its name, the
 * central URL and token (for a peer), and the node's own UUID.
 */
@XmlRootElement(name = "nodeConfig")
@XmlType(name = "nodeConfig")
public class NfoNodeConfig {

    private String userLoginName;
    private NfoNodeMode mode;
    private String name;
    private String url;
    private String token;
    private String uuid;

    public NfoNodeConfig() {
    }

    /**
     * A null DTO (nothing stored yet) gives a config holding only the UUID.
     */
    public NfoNodeConfig(NfoNodeDto dto, String uuid) {
        this.uuid = uuid;
        if (dto != null) {
            this.userLoginName = dto.getUserLoginName();
            this.mode = dto.getMode();
            this.name = dto.getName();
            this.url = dto.getUrl();
            this.token = dto.getToken();
        }
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    public void setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    public NfoNodeMode getMode() {
        return mode;
    }

    public void setMode(NfoNodeMode mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

package com.lanvovel.nf2sl.data.dto;

/**
 * NFO Central settings of this node, stored under the login name of the node user. The token is
 * kept encrypted, with its hash as key.
 */
public class NfoNodeDto {

    private String userLoginName;
    private NfoNodeMode mode;
    private String name;
    private String url;
    private String token;
    private String tokenHash;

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

    public String getTokenHash() {
        return tokenHash;
    }

    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
    }
}

package com.lanvovel.nf2sl.service.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlTransient;

/**
 * An Active Directory service account used to validate X.509 users. The stored password is
 * encrypted; the decrypted one is kept only in memory.
 */
public class ADAccount extends ADServer {

    private String password;
    private transient char[] internalPassword;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @JsonIgnore
    @XmlTransient
    public char[] getInternalPassword() {
        return internalPassword;
    }

    public void setInternalPassword(char[] internalPassword) {
        this.internalPassword = internalPassword;
    }
}

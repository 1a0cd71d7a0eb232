/*
 * JAXB-bound carrier of directory login settings. It holds whether AD login is on and its server
 * list, whether X.509 login is on and its accounts, and an adminDisabled flag. It only holds data;
 * no method here checks the values against each other.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Active Directory and X.509 login settings. A null server or account list means "leave the
 * stored ones as they are".
 */
@XmlRootElement(name = "adConfig")
@XmlType(name = "adConfig")
public class ADConfig {

    private boolean enabled;
    private List<ADServer> servers;
    private boolean x509Enabled;
    private List<ADAccount> accounts;
    /**
     * Neither constructor sets this field, so it stays false unless setAdminDisabled is called
     * after construction.
     */
    private boolean adminDisabled;

    public ADConfig() {
    }

    /**
     * Covers the two switches and two lists only, leaving adminDisabled at false.
     */
    public ADConfig(boolean enabled, List<ADServer> servers, boolean x509Enabled, List<ADAccount> accounts) {
        this.enabled = enabled;
        this.servers = servers;
        this.x509Enabled = x509Enabled;
        this.accounts = accounts;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<ADServer> getServers() {
        return servers;
    }

    public void setServers(List<ADServer> servers) {
        this.servers = servers;
    }

    public boolean isX509Enabled() {
        return x509Enabled;
    }

    public void setX509Enabled(boolean x509Enabled) {
        this.x509Enabled = x509Enabled;
    }

    public List<ADAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<ADAccount> accounts) {
        this.accounts = accounts;
    }

    public boolean isAdminDisabled() {
        return adminDisabled;
    }

    public void setAdminDisabled(boolean adminDisabled) {
        this.adminDisabled = adminDisabled;
    }
}

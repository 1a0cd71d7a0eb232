package com.lanvovel.nf2sl.service.entity;

import java.util.Objects;

/**
 * An Active Directory connection (table AD_CONFIGURATION). Without an address the servers are
 * found through the domain's SRV records, using the default port and SSL flag. Servers are equal
 * when they have the same class and id, so a new server (id 0) matches no stored one.
 */
public class ADServer {

    private int id;
    private String domain;
    private Address address;
    private Integer defaultPort;
    private Boolean defaultSsl;
    private int timeout = 30;
    private String userGroup;
    private String userDN;
    private String searchBase;
    private String searchFilter;
    private String groupAttribute;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Integer getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(Integer defaultPort) {
        this.defaultPort = defaultPort;
    }

    public Boolean getDefaultSsl() {
        return defaultSsl;
    }

    public void setDefaultSsl(Boolean defaultSsl) {
        this.defaultSsl = defaultSsl;
    }

    /**
     * Seconds.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public String getUserDN() {
        return userDN;
    }

    public void setUserDN(String userDN) {
        this.userDN = userDN;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    /**
     * The LDAP URL of the configured address, e.g. "ldaps://dc1.example.com:636", or null when
     * the servers are to be looked up by domain.
     */
    public String getProviderUrl() {
        if (address == null) {
            return null;
        }
        return (address.isSsl() ? "ldaps://" : "ldap://") + address.getHost() + ":" + address.getPort();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ADServer) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), id);
    }

    @Override
    public String toString() {
        String url = getProviderUrl();
        return url != null ? domain + " (" + url + ")" : domain;
    }

    /**
     * A fixed directory server address.
     */
    public static class Address {

        private String host;
        private int port;
        private boolean ssl;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isSsl() {
            return ssl;
        }

        public void setSsl(boolean ssl) {
            this.ssl = ssl;
        }
    }
}

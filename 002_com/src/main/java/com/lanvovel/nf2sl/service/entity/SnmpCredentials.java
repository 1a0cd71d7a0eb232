/*
 * Holds one set of named SNMP credentials. Only some fields matter for a given version: community
 * for versions 1 and 2c, and engineID, security model and level, user name, protocols and
 * passwords for version 3. Nothing here enforces that split or checks that the values agree. Every
 * field has a public getter and setter pair, so under JAXB's default access all of them, including
 * both passwords, take part in XML binding.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Named SNMP credentials: a community for version 1/2c (snmp4j version constants), or the SNMPv3
 * USM user with its security level, protocols and passwords. Id is the 1-based record position
 * and hash the record's content hash, which together detect concurrent changes.
 */
@XmlRootElement(name = "snmpCredentials")
@XmlType(name = "snmpCredentials")
public class SnmpCredentials {

    /**
     * A 1-based position, so 0 shows a record that has not been placed.
     */
    private int id;
    private String hash;
    private String name;
    /**
     * A byte compared against snmp4j's version constants; this class does not check the value.
     */
    private byte version;
    private String community;
    /**
     * A String here. Any conversion to the engine ID bytes that SNMPv3 needs happens outside this
     * class.
     */
    private String engineID;
    private SnmpSecurityModel securityModel;
    private SnmpSecurityLevel securityLevel;
    private String userName;
    /**
     * Stored as an enum. SnmpAuthProtocol.getById maps the stored byte back to it and throws
     * IllegalArgumentException for an unknown id.
     */
    private SnmpAuthProtocol authProtocol;
    /**
     * Both passwords are plain Strings in memory.
     */
    private String authPassword;
    private SnmpPrivacyProtocol privacyProtocol;
    private String privacyPassword;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getEngineID() {
        return engineID;
    }

    public void setEngineID(String engineID) {
        this.engineID = engineID;
    }

    public SnmpSecurityModel getSecurityModel() {
        return securityModel;
    }

    public void setSecurityModel(SnmpSecurityModel securityModel) {
        this.securityModel = securityModel;
    }

    public SnmpSecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(SnmpSecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SnmpAuthProtocol getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(SnmpAuthProtocol authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public SnmpPrivacyProtocol getPrivacyProtocol() {
        return privacyProtocol;
    }

    public void setPrivacyProtocol(SnmpPrivacyProtocol privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(String privacyPassword) {
        this.privacyPassword = privacyPassword;
    }

    /** The name, as the application messages about credentials show them. */
    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }
}

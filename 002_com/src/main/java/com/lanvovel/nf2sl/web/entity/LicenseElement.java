/*
 * Holds the license details as ready-made values for the REST layer, in plain fields with matching
 * getters and setters and no logic. Every value, including the dates and counts, comes from
 * whoever fills it. The violations and the manager settings are service-layer objects passed
 * through as they are.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.LicenseManager;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The installed license with its block violations and the license manager settings.
 */
@XmlRootElement
public class LicenseElement {

    private String product;
    private String customer;
    /**
     * Issue and expiry dates are kept as text, so no date parsing or comparison happens here.
     */
    private String issued;
    private String expiration;
    /**
     * Set apart from expiration and never derived from it here, so the two agree only if the
     * caller keeps them in step; 0 if unset.
     */
    private int daysToExpiration;
    /**
     * Options and modules are each one string, not a list, so any splitting is left to the reader.
     */
    private String options;
    /**
     * Plain and SNMP block counts are separate ints, both 0 until set.
     */
    private int blocksCount;
    private int snmpBlocksCount;
    private String modules;
    private LicenseViolations violations;
    private LicenseManager licenseManager;

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public int getDaysToExpiration() {
        return daysToExpiration;
    }

    public void setDaysToExpiration(int daysToExpiration) {
        this.daysToExpiration = daysToExpiration;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public int getBlocksCount() {
        return blocksCount;
    }

    public void setBlocksCount(int blocksCount) {
        this.blocksCount = blocksCount;
    }

    public int getSnmpBlocksCount() {
        return snmpBlocksCount;
    }

    public void setSnmpBlocksCount(int snmpBlocksCount) {
        this.snmpBlocksCount = snmpBlocksCount;
    }

    public String getModules() {
        return modules;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public LicenseViolations getViolations() {
        return violations;
    }

    public void setViolations(LicenseViolations violations) {
        this.violations = violations;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
}

/*
 * Describes one installed module package: identity and file details, an enabled status code, an
 * internal flag, timestamps, and the rule modules and converter modules it brought in. RuleSet
 * only stores values; its getters and setters check nothing and derive nothing.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A module package (module set) with the rule and converter modules it installed.
 */
@XmlRootElement(name = "ruleSet")
@XmlType(name = "ruleSet")
public class RuleSet {

    private int id;
    private String name;
    private String fileName;
    private String version;
    /**
     * An int, not a boolean, so tests should compare with 1. This class gives no meaning to any
     * other value.
     */
    private int status;
    private boolean internal;
    /**
     * Kept apart from modifiedDate. Each setter changes only its own field, and nothing here keeps
     * the two in step.
     */
    private long lastModified;
    /**
     * Each of the three dates stays null until set.
     */
    private Date createDate;
    private Date enableDate;
    private Date modifiedDate;
    /**
     * Holds full PolicyModule objects, so serializing a set also writes each module with its
     * policies. Both module lists are null until set, and the getters return the live lists.
     */
    private List<PolicyModule> ruleModules;
    private List<ConverterModule> converterModules;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 1 when the package is enabled.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public List<PolicyModule> getRuleModules() {
        return ruleModules;
    }

    public void setRuleModules(List<PolicyModule> ruleModules) {
        this.ruleModules = ruleModules;
    }

    public List<ConverterModule> getConverterModules() {
        return converterModules;
    }

    public void setConverterModules(List<ConverterModule> converterModules) {
        this.converterModules = converterModules;
    }
}

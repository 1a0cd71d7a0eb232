/*
 * Describes an installed module package and its rule and converter module lists. It also holds a
 * computed status and its dates. isDeprecated combines both lists, treating PolicyModuleDto and
 * ConverterModuleDto alike as ModuleDto. Either list may be null, and isDeprecated skips a null
 * list.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Installed module package (rule set). The status is computed on load: 0 - no module enabled,
 * 1 - all modules enabled, 2 - some modules enabled.
 */
public class PackageDto {

    private int id;
    private String name;
    private String fileName;
    private String version;
    private boolean internal;
    /**
     * Set from outside, not derived from the module lists here.
     */
    private int status;
    private long lastModified;
    private Date createDate;
    private Date modifiedDate;
    private Date enableDate;
    private List<PolicyModuleDto> ruleModules;
    private List<ConverterModuleDto> converterModules;

    public PackageDto() {
    }

    /**
     * Sets only id and fileName; the module lists stay null.
     */
    public PackageDto(int id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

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

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public List<PolicyModuleDto> getRuleModules() {
        return ruleModules;
    }

    public void setRuleModules(List<PolicyModuleDto> ruleModules) {
        this.ruleModules = ruleModules;
    }

    public List<ConverterModuleDto> getConverterModules() {
        return converterModules;
    }

    public void setConverterModules(List<ConverterModuleDto> converterModules) {
        this.converterModules = converterModules;
    }

    /**
     * A package is deprecated when it has modules and all of them are deprecated.
     */
    public boolean isDeprecated() {
        // Merges both lists into a single ModuleDto list so one check covers rule and converter
        // modules.
        List<ModuleDto> modules = new ArrayList<>();
        if (ruleModules != null) {
            modules.addAll(ruleModules);
        }
        if (converterModules != null) {
            modules.addAll(converterModules);
        }
        // allMatch is true on an empty stream, so the emptiness test keeps a package with no
        // modules from counting as deprecated. Two deprecated rule modules plus one converter
        // module that is not deprecated give false; no modules at all give false.
        return !modules.isEmpty() && modules.stream().allMatch(ModuleDto::isDeprecated);
    }

    @Override
    public String toString() {
        // Id 3 with file name "a.pkg" gives "3: a.pkg".
        return id + ": " + fileName;
    }
}

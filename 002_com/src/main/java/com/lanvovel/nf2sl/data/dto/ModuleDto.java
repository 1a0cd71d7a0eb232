/*
 * Abstract base with the state shared by persistent modules: ids, name, file, revision, flags,
 * dates, version, watch lists and custom parameters. The methods marked @Override fulfil IModule
 * and IVersionAware from these fields. PackageDto.isDeprecated reads isDeprecated across a
 * package's rule and converter modules.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.IModule;
import com.lanvovel.nf2sl.service.entity.IVersionAware;

import java.util.Date;
import java.util.List;

/**
 * Persistent module (rule or converter module): id is the database id, moduleId the native
 * module id. An SDK module is one installed from a module file; a deprecated one comes from a
 * package that marks it so.
 */
public abstract class ModuleDto implements IServiceDto, IModule, IVersionAware {

    /**
     * Database row id, kept apart from moduleId.
     */
    private long id;
    /**
     * Native module id, and the value IModule's getModuleId reports.
     */
    private int moduleId;
    private String name;
    private String fileName;
    private int revisionNumber;
    private boolean enabled;
    private boolean sdk;
    /**
     * A package counts as deprecated only when each module it holds has this flag set.
     */
    private boolean deprecated;
    private Date createDate;
    private Date modifiedDate;
    private Date enableDate;
    private String version;
    /**
     * Null until set; the getter returns null rather than an empty list.
     */
    private List<WatchListDto> watchLists;
    private List<CustomParameterDto> customParams;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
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

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSdk() {
        return sdk;
    }

    public void setSdk(boolean sdk) {
        this.sdk = sdk;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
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

    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public List<WatchListDto> getWatchLists() {
        return watchLists;
    }

    @Override
    public void setWatchLists(List<WatchListDto> watchLists) {
        // Stores the caller's list itself, so later changes to that list show here.
        this.watchLists = watchLists;
    }

    @Override
    public List<CustomParameterDto> getCustomParams() {
        return customParams;
    }

    @Override
    public void setCustomParams(List<CustomParameterDto> customParams) {
        this.customParams = customParams;
    }
}

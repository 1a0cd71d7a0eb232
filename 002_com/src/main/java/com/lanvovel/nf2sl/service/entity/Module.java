/*
 * An abstract base holding the state that module kinds share: two ids, display and file names,
 * revision and version, the enabled flag with its dates, and the attached watch lists and custom
 * parameters. Every member is a plain getter and setter with no checks or copying, so nulls and
 * caller-owned lists are kept as given. Subclasses such as ConverterModule add their own data, and
 * toString gives the display name.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.Date;
import java.util.List;

/**
 * What rule modules and converter modules share: identity, file, state and dates, watch lists and
 * custom parameters.
 */
public abstract class Module implements IModule, IService {

    /**
     * The long id is what getId returns, which also satisfies IConverterModule.getId for
     * ConverterModule. moduleId is the separate int exposed through IModule.
     */
    private long id;
    private int moduleId;
    private String name;
    /**
     * ConverterModuleProxy reports the file name, not the display name, as the service name.
     */
    private String fileName;
    private int revisionNumber;
    private String version;
    private boolean enabled;
    private Date createDate;
    private Date modifiedDate;
    private Date enableDate;
    private List<WatchListDto> watchLists;
    private List<CustomParameter> customParams;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changing the flag leaves enableDate as it was; the two fields are set independently.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    /**
     * Returns the stored list as is, which may be null. ConverterModuleProxy passes it on
     * unchanged.
     */
    public List<WatchListDto> getWatchLists() {
        return watchLists;
    }

    public void setWatchLists(List<WatchListDto> watchLists) {
        this.watchLists = watchLists;
    }

    public List<CustomParameter> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(List<CustomParameter> customParams) {
        this.customParams = customParams;
    }

    /**
     * Returns null while no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }
}

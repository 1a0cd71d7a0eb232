/*
 * Persistent service record with a database id, an internal name, a display name and a
 * description, plus the watch lists and custom parameters it exposes through IServiceDto. The
 * no-argument constructor leaves every field at its default. The second constructor sets only the
 * internal name.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.List;

/**
 * Persistent built-in service, known by its internal name.
 */
public class ServiceDto implements IServiceDto {

    /**
     * Stays 0 until set; neither constructor assigns it.
     */
    private long id;
    private String internalName;
    private String name;
    private String description;
    /**
     * Null until a setter runs; the getters hand back the stored list objects themselves, so
     * changes made through them reach this record.
     */
    private List<WatchListDto> watchLists;
    private List<CustomParameterDto> customParams;

    public ServiceDto() {
    }

    public ServiceDto(String internalName) {
        this.internalName = internalName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public List<WatchListDto> getWatchLists() {
        return watchLists;
    }

    @Override
    public void setWatchLists(List<WatchListDto> watchLists) {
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

/*
 * Describes one built-in flow engine service: a numeric id, an internal name, a display name, a
 * description, its watch lists and its custom parameters. It binds to XML as the element service,
 * and toString gives only the name.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A built-in service of the flow engine, configured by its watch lists and custom parameters.
 */
@XmlRootElement(name = "service")
@XmlType(name = "service")
public class Service implements IService {

    private long id;
    /**
     * Stored apart from name. No code here links the two fields or checks either one.
     */
    private String internalName;
    private String name;
    private String description;
    /**
     * Both lists are null until set. The getters return the stored lists themselves, so changes a
     * caller makes to them alter this service.
     */
    private List<WatchListDto> watchLists;
    private List<CustomParameter> customParams;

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

    @Override
    public String toString() {
        // Returns null when no name has been set. Code that joins the result into text would then
        // show the word "null".
        return name;
    }
}

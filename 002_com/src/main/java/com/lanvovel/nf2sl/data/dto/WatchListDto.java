/*
 * Watch list record that belongs to one owner: a policy module, converter module, service or
 * agent. It carries a template, a data set, an enabled flag and a position. The getters for dtoId
 * and the four owner links are marked XmlTransient, so XML output leaves them out. Equality and
 * hashing use only the in-owner id. Cloning copies the data set deeply and shares everything else.
 */
package com.lanvovel.nf2sl.data.dto;

import java.net.URI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Watch list of a rule module, converter module, service or agent, identified within its owner
 * by its id; watch lists with the same id are equal. The owner links are not written out.
 */
@XmlRootElement(name = "watchList")
public class WatchListDto implements Cloneable {

    /**
     * Public field, so it is written out with the others.
     */
    public URI href;

    // database key: the id is unique only within the watch list's owner
    private long dtoId;
    /**
     * Unique only within the owner, yet equals and hashCode rely on it alone.
     */
    private int id;
    private String name;
    /**
     * A new watch list, from either constructor, starts enabled.
     */
    private boolean enabled = true;
    private int position;
    private WatchListTemplate template;
    private DataSetDto dataSet;
    private PolicyModuleDto module;
    private ConverterModuleDto cvtModule;
    private ServiceDto service;
    private ConfigurableAgentDto agent;

    public WatchListDto() {
    }

    /**
     * Leaves dtoId at 0, position at 0 and every owner link null.
     */
    public WatchListDto(int id, String name, WatchListTemplate template) {
        this.id = id;
        this.name = name;
        this.template = template;
    }

    @XmlTransient
    public long getDtoId() {
        return dtoId;
    }

    public void setDtoId(long dtoId) {
        this.dtoId = dtoId;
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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public WatchListTemplate getTemplate() {
        return template;
    }

    public void setTemplate(WatchListTemplate template) {
        this.template = template;
    }

    public DataSetDto getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetDto dataSet) {
        this.dataSet = dataSet;
    }

    @XmlTransient
    public PolicyModuleDto getModule() {
        return module;
    }

    public void setModule(PolicyModuleDto module) {
        this.module = module;
    }

    @XmlTransient
    public ConverterModuleDto getCvtModule() {
        return cvtModule;
    }

    public void setCvtModule(ConverterModuleDto cvtModule) {
        this.cvtModule = cvtModule;
    }

    @XmlTransient
    public ServiceDto getService() {
        return service;
    }

    public void setService(ServiceDto service) {
        this.service = service;
    }

    @XmlTransient
    public ConfigurableAgentDto getAgent() {
        return agent;
    }

    public void setAgent(ConfigurableAgentDto agent) {
        this.agent = agent;
    }

    @Override
    public boolean equals(Object o) {
        // The owner is not compared, so lists with the same id under different modules count as
        // equal. For example, a list with id 2 in module A equals one with id 2 in module B.
        return this == o || o instanceof WatchListDto && id == ((WatchListDto) o).getId();
    }

    @Override
    public int hashCode() {
        // Follows equals, so a hash set keeps one watch list per id.
        return id;
    }

    @Override
    public WatchListDto clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly, so the template and owner links are shared
        // with the original.
        WatchListDto wl = (WatchListDto) super.clone();
        if (dataSet != null) {
            // Only the data set gets its own copy; a null data set stays null.
            wl.dataSet = dataSet.clone();
        }
        return wl;
    }
}

/*
 * Mutable bean that carries an agent's stored settings together with what is loaded alongside it:
 * custom parameters, watch lists and an assigned data set. Its scheduling accessors implement
 * CronAgent, and its parameter and watch list accessors implement IServiceDto, so code written
 * against either interface can read and fill it. The data set accessors belong to this class
 * alone.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.List;

/**
 * Persistent agent of an updater. A module agent names the native module id, a service agent the
 * service internal name; watchListId 0 means an agent without a watch list.
 */
public class ConfigurableAgentDto implements CronAgent, IServiceDto {

    private int id;
    /**
     * Boxed, so it can be null. Per CronAgent, a set parent id marks a child agent.
     */
    private Integer parentId;
    private String name;
    /**
     * Whether the agent belongs to a module or a service is shown by which of these two fields it
     * uses, as the class comment describes.
     */
    private int moduleId;
    private String serviceInternalName;
    /**
     * A primitive, so it is never null. The value 0 stands for an agent without a watch list.
     */
    private int watchListId;
    private String cronExpr;
    /**
     * Held apart from cronExpr, so changing the active schedule leaves this value unchanged.
     */
    private String defaultCronExpr;
    private boolean enabled;
    /**
     * Set independently of enabled. Besides ENABLED and DISABLED, it can hold the invalid states
     * of AgentStatus, whose isValid returns false.
     */
    private AgentStatus status;
    /**
     * Boxed, so unlike the primitive ids it can be null.
     */
    private Long updaterId;
    /**
     * The list and data set fields keep the references passed to their setters. The getters hand
     * back those same objects, so changes made through them show up in this DTO.
     */
    private List<CustomParameterDto> customParams;
    private List<WatchListDto> watchLists;
    private DataSetDto dataSet;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Integer getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getModuleId() {
        return moduleId;
    }

    @Override
    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public String getServiceInternalName() {
        return serviceInternalName;
    }

    @Override
    public void setServiceInternalName(String serviceInternalName) {
        this.serviceInternalName = serviceInternalName;
    }

    @Override
    public int getWatchListId() {
        return watchListId;
    }

    @Override
    public void setWatchListId(int watchListId) {
        this.watchListId = watchListId;
    }

    @Override
    public String getCronExpr() {
        return cronExpr;
    }

    @Override
    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    @Override
    public String getDefaultCronExpr() {
        return defaultCronExpr;
    }

    @Override
    public void setDefaultCronExpr(String defaultCronExpr) {
        this.defaultCronExpr = defaultCronExpr;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public AgentStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(AgentStatus status) {
        this.status = status;
    }

    @Override
    public Long getUpdaterId() {
        return updaterId;
    }

    @Override
    public void setUpdaterId(Long updaterId) {
        this.updaterId = updaterId;
    }

    @Override
    public List<CustomParameterDto> getCustomParams() {
        return customParams;
    }

    @Override
    public void setCustomParams(List<CustomParameterDto> customParams) {
        this.customParams = customParams;
    }

    @Override
    public List<WatchListDto> getWatchLists() {
        return watchLists;
    }

    @Override
    public void setWatchLists(List<WatchListDto> watchLists) {
        this.watchLists = watchLists;
    }

    /**
     * Not declared by CronAgent or IServiceDto, so code that sees the agent only through those
     * interfaces cannot reach the data set.
     */
    public DataSetDto getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSetDto dataSet) {
        this.dataSet = dataSet;
    }
}

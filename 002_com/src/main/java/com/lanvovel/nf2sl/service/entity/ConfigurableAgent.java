/*
 * Bean for an updater agent, implementing CronAgent. It carries identity and parent link, the
 * owning module id or service name, and the target watch list. It also holds current and default
 * cron expressions, enabled flag, status, updater id, the last and next run times, the bound watch
 * lists and the custom parameters. It is bound to XML as element "agent", with href as an
 * attribute. clone returns a copy with new lists, each filled with clones of the elements, so
 * editing the copy's lists leaves this instance unchanged.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.CronAgent;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An updater agent: a module (or service) job that the updater runs on a cron schedule, filling
 * the watch lists it is bound to.
 */
@XmlRootElement(name = "agent")
@XmlType(name = "agent")
public class ConfigurableAgent implements CronAgent, Cloneable {

    /**
     * A public field marshalled as an XML attribute beside the bean properties. clone copies only
     * the reference, which is harmless because URI is immutable.
     */
    @XmlAttribute
    public URI href;

    private int id;
    /**
     * Boxed, unlike id, so it can hold null.
     */
    private Integer parentId;
    private String name;
    private int moduleId;
    private String serviceInternalName;
    private int watchListId;
    private String cronExpr;
    private String defaultCronExpr;
    private boolean enabled;
    private AgentStatus status;
    /**
     * Boxed, so null is a possible value here.
     */
    private Long updaterId;
    /**
     * Date is mutable, and clone copies only the reference. The copy therefore shares this Date
     * and nextExecTime's Date with the original.
     */
    private Date prevExecTime;
    private Date nextExecTime;
    private List<WatchListDto> watchLists;
    private List<CustomParameter> customParams;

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

    /**
     * When the agent's data set was last filled.
     */
    public Date getPrevExecTime() {
        return prevExecTime;
    }

    public void setPrevExecTime(Date prevExecTime) {
        this.prevExecTime = prevExecTime;
    }

    public Date getNextExecTime() {
        return nextExecTime;
    }

    public void setNextExecTime(Date nextExecTime) {
        this.nextExecTime = nextExecTime;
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

    /**
     * The copy has its own watch lists (each with its own data set) and parameters: changing them leaves this
     * agent and the stored ones as they are.
     */
    @Override
    public ConfigurableAgent clone() throws CloneNotSupportedException {
        // super.clone copies every field shallowly, including both list references. The blocks
        // below replace those lists so the copy does not share them.
        ConfigurableAgent a = (ConfigurableAgent) super.clone();
        // A null list stays null in the copy rather than becoming empty.
        if (watchLists != null) {
            // Sized to the source, and filled in the same order, so index i of the copy is a clone
            // of index i here.
            a.watchLists = new ArrayList<>(watchLists.size());
            for (WatchListDto wl : watchLists) {
                // Each element is cloned in turn, so a null element in the list throws
                // NullPointerException at this call.
                a.watchLists.add(wl.clone());
            }
        }
        if (customParams != null) {
            a.customParams = new ArrayList<>(customParams.size());
            for (CustomParameter p : customParams) {
                a.customParams.add(p.clone());
            }
        }
        // The copy keeps this agent's id and all scalar fields, so it can be told apart from the
        // original only by identity.
        return a;
    }
}

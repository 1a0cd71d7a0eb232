package com.lanvovel.nf2sl.data.dto;

/**
 * Scheduling settings shared by the agent entity and its persistent form. A child agent has a
 * parent id and runs on its parent's cron expression.
 */
public interface CronAgent {

    int getId();

    void setId(int id);

    Integer getParentId();

    void setParentId(Integer parentId);

    String getName();

    void setName(String name);

    int getModuleId();

    void setModuleId(int moduleId);

    String getServiceInternalName();

    void setServiceInternalName(String serviceInternalName);

    int getWatchListId();

    void setWatchListId(int watchListId);

    String getCronExpr();

    void setCronExpr(String cronExpr);

    String getDefaultCronExpr();

    void setDefaultCronExpr(String defaultCronExpr);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    AgentStatus getStatus();

    void setStatus(AgentStatus status);

    Long getUpdaterId();

    void setUpdaterId(Long updaterId);
}

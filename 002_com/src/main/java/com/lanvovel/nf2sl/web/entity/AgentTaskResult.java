package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of an agent's run reported by an updater: a 1xx code while the agent runs, a final code
 * (200 or an error) once it has stopped.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentTaskResult {

    private Integer agentId;
    private int code;
    private String message;
    private String updaterId;

    private AgentTaskResult() {
    }

    public AgentTaskResult(Integer agentId, int code, String message) {
        this.agentId = agentId;
        this.code = code;
        this.message = message;
    }

    public Integer getAgentId() {
        return agentId;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public boolean isStopped() {
        return code >= 200;
    }

    @Override
    public String toString() {
        return "AgentTaskResult[agentId=" + agentId + ", code=" + code + ", message=" + message
                + ", updaterId=" + updaterId + "]";
    }
}

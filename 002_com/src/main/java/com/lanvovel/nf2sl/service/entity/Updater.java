/*
 * Adds the list of configurable agents to the fields inherited from UpdaterCommon for XML binding;
 * the setter stores the given list itself, not a copy.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.UpdaterCommon;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An updater (the remote agent host) with its agents.
 */
@XmlRootElement(name = "updater")
@XmlType(name = "updater")
public class Updater extends UpdaterCommon {

    private List<ConfigurableAgent> agents;

    public List<ConfigurableAgent> getAgents() {
        return agents;
    }

    public void setAgents(List<ConfigurableAgent> agents) {
        this.agents = agents;
    }
}

/*
 * Adds a list of configurable agents to UpdaterCommon; the three-argument constructor sets the
 * inherited ID, address and version through their setters and leaves agents null.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.List;

public class UpdaterDto extends UpdaterCommon {
    private List<ConfigurableAgentDto> agents;

    public UpdaterDto() {
    }

    public UpdaterDto(long id, String address, String version) {
        setId(id);
        setAddress(address);
        setVersion(version);
    }

    public List<ConfigurableAgentDto> getAgents() {
        return agents;
    }

    public void setAgents(List<ConfigurableAgentDto> agents) {
        this.agents = agents;
    }

}

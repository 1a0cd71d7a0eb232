/*
 * Policy module record that extends the module data of ModuleDto with two lists, content policies
 * and cron policies, and serves them through the IPolicyModule getters.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.service.entity.IPolicyModule;

import java.util.List;

public class PolicyModuleDto extends ModuleDto implements IPolicyModule {

    /**
     * Both lists stay null until set; each getter returns the same list object the setter stored.
     */
    private List<ContentPolicyDto> contentPolicies;
    private List<CronPolicyDto> cronPolicies;

    @Override
    public List<ContentPolicyDto> getContentPolicies() {
        return contentPolicies;
    }

    public void setContentPolicies(List<ContentPolicyDto> contentPolicies) {
        this.contentPolicies = contentPolicies;
    }

    @Override
    public List<CronPolicyDto> getCronPolicies() {
        return cronPolicies;
    }

    public void setCronPolicies(List<CronPolicyDto> cronPolicies) {
        this.cronPolicies = cronPolicies;
    }
}

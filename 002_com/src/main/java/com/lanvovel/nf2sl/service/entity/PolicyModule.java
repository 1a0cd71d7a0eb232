/*
 * Represents a rule module as a Module subtype that carries a list of content policies and a list
 * of cron policies, plus a deprecated flag. It binds to XML under the element name ruleModule, not
 * the class name.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule module with its content (per template) and cron (periodic) policies.
 */
@XmlRootElement(name = "ruleModule")
@XmlType(name = "ruleModule")
public class PolicyModule extends Module implements IPolicyModule {

    /**
     * Null until set. The getter returns this same list, so changes a caller makes to it alter the
     * module.
     */
    private List<ContentPolicyDto> contentPolicies;
    private List<CronPolicyDto> cronPolicies;
    /**
     * Declared only here, not required by IPolicyModule, so code that sees the interface type
     * cannot read it.
     */
    private boolean deprecated;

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

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}

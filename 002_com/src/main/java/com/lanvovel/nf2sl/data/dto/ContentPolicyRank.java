/*
 * Serializable row that joins a content policy to the module holding it, so that policies sharing
 * a fingerprint can be compared by priority across modules. It repeats the name, fingerprint,
 * priority and template of a content policy and adds the module reference.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * A content policy seen with its module, for ranking policies of one fingerprint across modules.
 */
public class ContentPolicyRank implements java.io.Serializable {

    /**
     * A boxed Integer, unlike the int ids of the other DTOs, so an unset id is null rather than 0.
     */
    private Integer id;
    private PolicyModuleDto module;
    private String name;
    private String fingerprint;
    /**
     * Policies of one fingerprint are ordered by this value. The class stores it but compares
     * nothing itself.
     */
    private int priority;
    private TemplateDto template;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PolicyModuleDto getModule() {
        return module;
    }

    public void setModule(PolicyModuleDto module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public TemplateDto getTemplate() {
        return template;
    }

    public void setTemplate(TemplateDto template) {
        this.template = template;
    }
}

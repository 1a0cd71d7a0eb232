package com.lanvovel.nf2sl.data.dto;

/**
 * Content policy of a rule module. Policies of the same template fingerprint are ranked by
 * priority; the template is looked up by the fingerprint.
 */
public class ContentPolicyDto extends PolicyDto {

    private String fingerprint;
    private int priority;
    private TemplateDto template;

    @Override
    public <R, P> R accept(IPolicyVisitor<R, P> visitor, P data) {
        return visitor.visitContentPolicy(this, data);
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

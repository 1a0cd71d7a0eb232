/*
 * Binds a dependency element's rule_id and converter_id attributes to two int fields.
 * PackageDefinition adds these ids to the policy and converter sets it reports as defined.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dependency")
public class ModuleDependencyDefinition {
    /**
     * An absent attribute leaves the int at 0 unless a schema is set on the unmarshaller to
     * enforce required.
     */
    @XmlAttribute(name = "rule_id", required = true)
    private int policyId;

    @XmlAttribute(name = "converter_id", required = true)
    private int converterId;

    public int getPolicyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public int getConverterId() {
        return converterId;
    }

    public void setConverterId(int converterId) {
        this.converterId = converterId;
    }
}

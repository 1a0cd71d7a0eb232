package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.coss.TlvType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of the flow engine's static configuration: its name, the reported value (null when
 * not reported) and its value kind.
 */
@XmlRootElement(name = "staticConfig")
@XmlType(name = "staticConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class StaticConfigurationObject {

    private String name;
    private String value;
    private TlvType type;

    private StaticConfigurationObject() {
    }

    public StaticConfigurationObject(String name, String value, TlvType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

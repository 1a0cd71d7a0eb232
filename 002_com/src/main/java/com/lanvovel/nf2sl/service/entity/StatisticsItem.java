/*
 * Pairs a description with a value of any type for XML output. JAXB fills the fields directly and
 * needs the private no-argument constructor, while code builds items through the two-argument one.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One named statistics value.
 */
@XmlRootElement(name = "statisticsItem")
@XmlType(name = "statisticsItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsItem<T> {

    private String description;
    private T value;

    private StatisticsItem() {
    }

    public StatisticsItem(String description, T value) {
        this.description = description;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public T getValue() {
        return value;
    }
}

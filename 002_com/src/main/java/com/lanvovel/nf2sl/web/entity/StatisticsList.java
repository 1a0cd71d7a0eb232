package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runtime statistics of the flow engine. The system and global statistics have their own
 * subclasses so that a pushed message names which kind it carries.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticsList {

    private List<StatisticsItem<String>> items;

    StatisticsList() {
    }

    public StatisticsList(List<StatisticsItem<String>> items) {
        this.items = items;
    }
}

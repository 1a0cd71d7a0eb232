package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * System statistics, pushed and served apart from the runtime statistics.
 */
@XmlRootElement
public class SystemStatisticsList extends StatisticsList {

    private SystemStatisticsList() {
    }

    public SystemStatisticsList(List<StatisticsItem<String>> items) {
        super(items);
    }
}

package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Global statistics, pushed apart from the runtime and system statistics.
 */
@XmlRootElement
public class GlobalStatisticsList extends StatisticsList {

    private GlobalStatisticsList() {
    }

    public GlobalStatisticsList(List<StatisticsItem<String>> items) {
        super(items);
    }
}

/*
 * Declares one method returning system statistics as a list of StatisticsItem<String>.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

public interface ISystemStatsAware {

	List<StatisticsItem<String>> getSystemStatistics();
}

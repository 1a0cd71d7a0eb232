package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

/**
 * Provides method for retrieving global statistics
 *
 */
public interface IGlobalStatisticsAware {

    /**
     * Returns the global statistics as StatisticsItem entries with a String type argument.
     */
    List<StatisticsItem<String>> getGlobalStatistics();

}

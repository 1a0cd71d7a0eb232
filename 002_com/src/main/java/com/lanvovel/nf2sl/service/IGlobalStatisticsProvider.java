package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.NfoStat;

public interface IGlobalStatisticsProvider {
    /**
     * Returns a new bean for updateStat to fill; updateStat returns nothing and changes its
     * argument.
     */
    NfoStat newStat();

    /**
     * Updates the stats with services and active modules count.
     * 
     * @param stat
     *            the bean to be updated
     */
    void updateStat(NfoStat stat);
}

/*
 * Declares a contract for creating an NfoStat and updating a given one.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.NfoStat;

public interface ISystemStatsProvider {

	public NfoStat newStat();

	public void updateStat(NfoStat nfoStat);
}

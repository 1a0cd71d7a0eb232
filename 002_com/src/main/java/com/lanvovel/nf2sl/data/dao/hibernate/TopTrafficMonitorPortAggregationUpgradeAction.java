package com.lanvovel.nf2sl.data.dao.hibernate;

/**
 * Port aggregation upgrade for the Top Traffic Monitor module.
 *
 */
public class TopTrafficMonitorPortAggregationUpgradeAction extends AbstractPortAggregationUpgradeAction {

	/**
	 * Ids this module supplies to the shared port aggregation upgrade.
	 */
	@Override
	protected int getModuleId() {
		return 10067;
	}

	@Override
	protected int getWatchListId() {
		return 1;
	}

}

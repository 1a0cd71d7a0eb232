package com.lanvovel.nf2sl.data.dao.hibernate;

/**
 *	Adds a Comment column to a further predefined list of watch lists and migrates their 
 *	existing data sets.<br/>
 *
 */
public class DataSetCommentsUpgradeAction2 extends DataSetCommentsUpgradeAction {
	
	/**
	 * Pairs of module ID and watch list ID to upgrade.
	 */
	private final int[][] moduleWLIDs = {
			{10018, 1},
			
			{10019, 1},
			
			{10020, 1},
			
			{10021, 1},
			
			{10025, 1},
			
			{10026, 1},
			
			{10027, 1},
			
			{10031, 1},
			
			{10032, 1},

			{10033, 1},

			{10034, 1},

			{10035, 1}
	};;
	
	/**
	 * The subclass field hides the parent's, so only this override makes update() use this list.
	 */
	@Override
	protected int[][] getModuleWL() {
		return moduleWLIDs;
	}
}

package com.lanvovel.nf2sl.service;

/**
 * Defines a listener that should be called when a set of WatchLists has been changes
 * for a specified feature in data base.
 */
public interface IWatchListListener {

	/**
	 * Carries no arguments, so listeners must fetch whatever changed themselves.
	 */
	public void onWatchListsSend();
	
}

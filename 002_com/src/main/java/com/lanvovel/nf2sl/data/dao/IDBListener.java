/*
 * Listener registered through IDBControlDataSource.setDbListener, with a single onDown callback.
 */
package com.lanvovel.nf2sl.data.dao;

public interface IDBListener {
	
	void onDown();

}

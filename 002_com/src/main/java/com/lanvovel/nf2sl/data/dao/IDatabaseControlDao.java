/*
 * Declares two database controls: a boolean test and a stop.
 */
package com.lanvovel.nf2sl.data.dao;

public interface IDatabaseControlDao {

	boolean testDatabase();
	
	void stopDatabase();

}

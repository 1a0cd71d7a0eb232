package com.lanvovel.nf2sl.coss;

/**
 * Defines action to perform with module state object.
 * 
 */
public enum StateAction {
	
	NONE,
	
	GET,
	
	POST,
	
	POST_UNIQUE,
	
	FIND_FIRST,
	
	FIND_NEXT,
	
	DELETE,
	
	LAST;
	
	/**
	 * The id is the ordinal, from 0 for NONE to 7 for LAST; any other id, even -1, gives NONE.
	 */
	public static StateAction getById(int id) {
		try {
			return values()[id];
		} catch (IndexOutOfBoundsException e) {
			return NONE; 
		}
	}
	
	/**
	 * Reordering the constants changes these ids.
	 */
	public int getId() {
		return ordinal();
	}
}

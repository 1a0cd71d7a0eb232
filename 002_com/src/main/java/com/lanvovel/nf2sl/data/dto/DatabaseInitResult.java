/*
 * Immutable pair of flags fixed at construction: whether the database was initialized and whether
 * this was its first start.
 */
package com.lanvovel.nf2sl.data.dto;

public class DatabaseInitResult {

	private final boolean initialized;
	private final boolean firstStart;
	
	
	public DatabaseInitResult(boolean initialized, boolean firstStart) {
		this.initialized = initialized;
		this.firstStart = firstStart;
	}


	public boolean isInitialized() {
		return initialized;
	}


	public boolean isFirstStart() {
		return firstStart;
	}
	
	
}

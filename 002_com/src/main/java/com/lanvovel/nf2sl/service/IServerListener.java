package com.lanvovel.nf2sl.service;

/**
 * Performs notification on main server state update
 */
public interface IServerListener {

	/**
	 * Called when NetFlow server is stopped
	 */
	void onServerStop();

	/**
	 * Called when NetFlow server is started
	 */
	void onServerStart();

	/**
	 * Called when NetFlow server is found
	 */
	void onServerFound();

	/**
	 * Called when NetFlow server is not found
	 */
	void onServerNotFound();
}

/*
 * Callback contract that delivers a server's new state, keyed by its numeric id.
 */
package com.lanvovel.nf2sl.coss;

public interface IServerStateListener {

    void onChange(Integer serverId, ServerState state);
}

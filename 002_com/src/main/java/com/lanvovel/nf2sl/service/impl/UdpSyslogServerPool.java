/*
 * Keeps one UdpSyslogServer per address-and-port pair, created on first request and shared by
 * later callers; each server gets a callback that drops its entry, and at Spring shutdown all
 * remaining servers are stopped and the map cleared.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.output.IUdpSyslogServerPool;
import com.lanvovel.output.UdpSyslogServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;

public class UdpSyslogServerPool implements IUdpSyslogServerPool, DisposableBean {

	private final Map<InetSocketAddress, UdpSyslogServer> serverMap = new HashMap<>();

	@Override
	public synchronized UdpSyslogServer get(InetAddress address, int port) {
		InetSocketAddress key = new InetSocketAddress(address, port);
		return serverMap.computeIfAbsent(key, k -> new UdpSyslogServer(key, this::remove));
	}

	/**
	 * Synchronized like get, so the server's callback never touches the plain HashMap while
	 * another thread is creating or looking up an entry.
	 */
	private synchronized void remove(InetSocketAddress key) {
		serverMap.remove(key);
	}

	@Override
	public synchronized void destroy() throws Exception {
		serverMap.forEach((k,v) -> v.stop());
		serverMap.clear();
	}

}

package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerStatus;

public class NfoCentralUtils {

	/**
	 * Determines whether given string is IPv4 or IPv6 address.
	 * 
	 * @param address a string representation of the address.
	 * @return true if address string does not contain ':' character.
	 */
	public static boolean isIPv4String(String address) {
		// Any colon marks the string as IPv6; nothing else is checked, so a malformed address
		// still counts as IPv4, and a null address throws.
		return address.indexOf(':') < 0;
	}

	/**
	 * @return IP address from watch list record.
	 */
	public static String getRecordIp(DataRecordDto rec) {
		String ip = rec.getValue(0);
		if (WatchListUtils.isComment(ip))
			ip = WatchListUtils.uncomment(ip);
		return ip;
	}

	/**
	 * Determines whether this peer is OFFLINE or has stopped server.
	 * 
	 * @return true if NFO peer is operational (not STOPPED or OFFLINE).
	 */
	public static boolean isPeerRunning(NfoPeer peer) {
		// Both must hold: peer status ONLINE and server status not equal to STOPPED's name. A null
		// server status counts as not stopped.
		return !ServerState.STOPPED.toString().equals(peer.getServerStatus()) && peer.getPeerStatus() == NfoPeerStatus.ONLINE;
	}
}

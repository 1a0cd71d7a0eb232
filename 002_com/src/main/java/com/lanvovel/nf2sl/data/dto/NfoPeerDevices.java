/*
 * Mutable data holder describing one peer: its identity, NetFlow and SNMP status strings, counter
 * availability, and a list of nested Item rows, one per device, each carrying pool, address,
 * routing and request or message counters.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.ArrayList;
import java.util.List;

public class NfoPeerDevices {

	private String peerUuid;

	private String peerName;

	/**
	 * Defaults to false until set, as does countersAvailable.
	 */
	private boolean netflowKnown;

	/**
	 * State and note strings stay null until set.
	 */
	private String snmpState;

	private String snmpNote;

	private boolean countersAvailable;

	private String countersNote;

	/**
	 * Starts as an empty list and the setter keeps it non-null, so readers can iterate without a
	 * null check; the getter returns this same list, so adding to it changes the holder.
	 */
	private List<Item> devices = new ArrayList<>();

	public String getPeerUuid() {
		return peerUuid;
	}

	public void setPeerUuid(String peerUuid) {
		this.peerUuid = peerUuid;
	}

	public String getPeerName() {
		return peerName;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public boolean isNetflowKnown() {
		return netflowKnown;
	}

	public void setNetflowKnown(boolean netflowKnown) {
		this.netflowKnown = netflowKnown;
	}

	public String getSnmpState() {
		return snmpState;
	}

	public void setSnmpState(String snmpState) {
		this.snmpState = snmpState;
	}

	public String getSnmpNote() {
		return snmpNote;
	}

	public void setSnmpNote(String snmpNote) {
		this.snmpNote = snmpNote;
	}

	public boolean isCountersAvailable() {
		return countersAvailable;
	}

	public void setCountersAvailable(boolean countersAvailable) {
		this.countersAvailable = countersAvailable;
	}

	public String getCountersNote() {
		return countersNote;
	}

	public void setCountersNote(String countersNote) {
		this.countersNote = countersNote;
	}

	public List<Item> getDevices() {
		return devices;
	}

	public void setDevices(List<Item> devices) {
		// A null argument becomes a new empty list; any other list is stored as given, so later
		// changes the caller makes to it show up here.
		this.devices = devices != null ? devices : new ArrayList<>();
	}

	/**
	 * Plain row for one device; the counters are boxed Long so each can stay null when not set,
	 * while poolId is a primitive that defaults to 0.
	 */
	public static class Item {
		private int poolId;
		private String poolName;
		private String address;
		private String category;
		private String polledBy;
		private String netflowTo;
		private Long requests;
		private Long pollRequests;
		private Long enrichRequests;
		private Long messages;
		private Long messageRate;

		public int getPoolId() {
			return poolId;
		}

		public void setPoolId(int poolId) {
			this.poolId = poolId;
		}

		public String getPoolName() {
			return poolName;
		}

		public void setPoolName(String poolName) {
			this.poolName = poolName;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public String getPolledBy() {
			return polledBy;
		}

		public void setPolledBy(String polledBy) {
			this.polledBy = polledBy;
		}

		public String getNetflowTo() {
			return netflowTo;
		}

		public void setNetflowTo(String netflowTo) {
			this.netflowTo = netflowTo;
		}

		public Long getRequests() {
			return requests;
		}

		public void setRequests(Long requests) {
			this.requests = requests;
		}

		public Long getPollRequests() {
			return pollRequests;
		}

		public void setPollRequests(Long pollRequests) {
			this.pollRequests = pollRequests;
		}

		public Long getEnrichRequests() {
			return enrichRequests;
		}

		public void setEnrichRequests(Long enrichRequests) {
			this.enrichRequests = enrichRequests;
		}

		public Long getMessages() {
			return messages;
		}

		public void setMessages(Long messages) {
			this.messages = messages;
		}

		public Long getMessageRate() {
			return messageRate;
		}

		public void setMessageRate(Long messageRate) {
			this.messageRate = messageRate;
		}
	}
}

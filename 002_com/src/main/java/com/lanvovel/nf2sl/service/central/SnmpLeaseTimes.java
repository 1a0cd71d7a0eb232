package com.lanvovel.nf2sl.service.central;

import java.util.concurrent.TimeUnit;

/**
 * The time model of managed-peer leases.
 */
public final class SnmpLeaseTimes {

	/** Heartbeat period of the central. */
	public static final long HEARTBEAT_INTERVAL_SEC = 10;

	/** The age beyond which a placement status no longer counts as fresh; below {@link #LEASE_TTL_SEC}. */
	public static final long MAX_RESPONSE_AGE_SEC = 20;

	/** How long a lease lives without being renewed. */
	public static final long LEASE_TTL_SEC = 30;

	/** How long a relinquishing peer gets to stop polling its devices. */
	public static final long POLL_DRAIN_SEC = 10;

	/** The delay before devices are reassigned to another peer. */
	public static final long REASSIGN_DELAY_SEC = 75;

	/** The silence after which a peer is considered withdrawn. */
	public static final long SILENT_SEC = 20;

	/** The age of an unconfirmed reassignment from which a warning is raised: twice the reassign delay. */
	public static final long UNCONFIRMED_WARNING_SEC = REASSIGN_DELAY_SEC * 2;

	/**
	 * Constants only; no instances.
	 */
	private SnmpLeaseTimes() { }

	/** The lease TTL as a nanotime delta. */
	public static long leaseTtlNanos() {
		// Nanotime values are compared by difference, so these deltas are added or subtracted,
		// never compared to absolute times.
		return TimeUnit.SECONDS.toNanos(LEASE_TTL_SEC);
	}

	/** The maximal response age as a nanotime delta. */
	public static long maxResponseAgeNanos() {
		return TimeUnit.SECONDS.toNanos(MAX_RESPONSE_AGE_SEC);
	}

	/** The reassign delay as a nanotime delta. */
	public static long reassignDelayNanos() {
		// 75 s is two and a half lease TTLs, so an unrenewed lease has expired well before its
		// devices move.
		return TimeUnit.SECONDS.toNanos(REASSIGN_DELAY_SEC);
	}

	/** The silence threshold as a nanotime delta. */
	public static long silentNanos() {
		return TimeUnit.SECONDS.toNanos(SILENT_SEC);
	}

}

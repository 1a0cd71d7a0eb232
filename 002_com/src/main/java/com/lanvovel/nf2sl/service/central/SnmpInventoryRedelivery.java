package com.lanvovel.nf2sl.service.central;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Which peers have stayed behind the current inventory epoch long enough to be re-sent it.
 *
 * <p>A grace gives the normal delivery time to land before a peer counts as late, and an
 * exponential schedule (30 min up to 12 h) bounds how often re-sending is issued while peers stay
 * behind.
 */
public class SnmpInventoryRedelivery {

	/** How long a peer may stay behind before it counts as late. */
	public static final long GRACE_MS = TimeUnit.MINUTES.toMillis(10);

	static final long MIN_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);
	static final long MAX_INTERVAL_MS = TimeUnit.HOURS.toMillis(12);

	private final Map<String, Long> behindSinceMs = new HashMap<>();
	private long intervalMs;
	private Long notBeforeMs;

	/**
	 * @param behind uuids of the peers that have not applied the current epoch
	 * @return the peers to re-send the current epoch to; empty while the schedule holds it back
	 */
	public synchronized Set<String> due(Set<String> behind, long nowMs) {
		// Peers that caught up lose their start time, so falling behind again starts a fresh
		// grace.
		behindSinceMs.keySet().retainAll(behind);
		Set<String> late = new TreeSet<>();
		for (String uuid : behind) {
			// The first sighting starts the grace: seen behind at t, a peer is late from t + 10
			// min.
			long since = behindSinceMs.computeIfAbsent(uuid, k -> nowMs);
			if (nowMs - since >= GRACE_MS)
				late.add(uuid);
		}
		if (late.isEmpty()) {
			// Peers still within their grace keep the current backoff.
			if (behindSinceMs.isEmpty()) {
				intervalMs = 0;
				notBeforeMs = null; // everyone caught up: the schedule starts fresh next time
			}
			return Set.of();
		}
		// Compared by difference, so re-sending resumes exactly at notBeforeMs.
		if (notBeforeMs != null && nowMs - notBeforeMs < 0)
			return Set.of();
		return late;
	}

	/** Records that the re-sending to the last due set was issued. */
	public synchronized void requested(long nowMs) {
		// Intervals run 30, 60, 120, 240, 480 min, then stay at 720 min (12 h).
		intervalMs = intervalMs == 0 ? MIN_INTERVAL_MS : Math.min(intervalMs * 2, MAX_INTERVAL_MS);
		notBeforeMs = nowMs + intervalMs;
	}
}

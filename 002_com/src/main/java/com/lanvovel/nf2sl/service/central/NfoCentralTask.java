/*
 * Marks peers offline once their last-seen time is older than the configured interval, then
 * compares each peer's running flag with the flags recorded on earlier checks. Only the peers
 * whose flag changed are passed to the optional callback. The recorded flags live in a map that is
 * filled in the constructor and rewritten on every check, so a change is reported once. Peer
 * objects in the shared cache are modified in place.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.entity.NfoPeerStatus;
import com.lanvovel.nf2sl.service.util.NfoCentralUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NfoCentralTask implements Runnable {
	private static final Log log = LogFactory.getLog(NfoCentralTask.class);

	private final Map<String, NfoPeer> peerCache;
	private final long peerInactiveIntervalNanos;

	private final Map<String, Boolean> peerActiveStatus;
	private final Consumer<Map<String, Boolean>> updateAction; // can be null
	// true while the local server is starting: peers are not marked offline then
	private final BooleanSupplier paused;

	public NfoCentralTask(Map<String, NfoPeer> peerCache, long peerInactiveIntervalNanos,
			Consumer<Map<String, Boolean>> updateAction, BooleanSupplier paused) {
		this.peerCache = peerCache;
		this.paused = paused;
		this.peerInactiveIntervalNanos = peerInactiveIntervalNanos;
		this.updateAction = updateAction;

		// The starting snapshot means the first run reports only changes since construction, not
		// every peer.
		peerActiveStatus = peerCache.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> NfoCentralUtils.isPeerRunning(e.getValue())));
	}

	@Override
	public void run() {
		// While paused, neither offline marking nor the comparison runs, so the recorded flags
		// stay as they were.
		if (paused.getAsBoolean()) {
			return;
		}
		long now = System.nanoTime();
		// mark inactive peers as offline
		peerCache.forEach((k, v) -> {
			// Uses a nanoTime difference, which stays correct across counter wraparound. Example:
			// interval 60 s, last seen 90 s ago, so 90 > 60 and the peer goes offline with its
			// metrics cleared.
			if (v.getPeerStatus() != NfoPeerStatus.OFFLINE && now - v.getLastSeenNanos() > peerInactiveIntervalNanos) {
				v.setPeerStatus(NfoPeerStatus.OFFLINE);
				v.setMetrics(null);
			}
		});
		// report changed active statuses
		checkForUpdate();
	}

	protected void checkForUpdate() {
		if (updateAction == null) {
			return;
		}
		Map<String, Boolean> updatedPeers = new HashMap<>();
		for (Map.Entry<String, NfoPeer> e : peerCache.entrySet()) {
			Boolean curActiveStatus = NfoCentralUtils.isPeerRunning(e.getValue());
			Boolean prevActiveStatus = peerActiveStatus.get(e.getKey());
			// A peer that first appears in the cache has no recorded flag. It is recorded below
			// but not reported this time.
			if (prevActiveStatus != null && !Objects.equals(prevActiveStatus, curActiveStatus)) {
				log.info("New active status for peer: " + e.getValue().getUuid() +
						", value: " + curActiveStatus);
				updatedPeers.put(e.getKey(), curActiveStatus);
			}
			peerActiveStatus.put(e.getKey(), curActiveStatus);
		}

		// clear active status for removed peers
		peerActiveStatus.keySet().removeIf(peerUuid -> !peerCache.containsKey(peerUuid));

		if (!updatedPeers.isEmpty()) {
			try {
				// The recorded flags are already updated, so a failed callback's changes are not
				// offered again.
				updateAction.accept(updatedPeers);
			} catch (Throwable t) {
				log.error("Peer records update action failed, peers batch size: " + updatedPeers.size(), t);
			}
		}
	}
}

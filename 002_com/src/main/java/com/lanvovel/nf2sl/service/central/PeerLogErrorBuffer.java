/*
 * Holds error entries waiting to be sent, keyed by id in insertion order, with a cap on how many
 * are kept and on how many go out in one batch. Producers call offer or offerOrReplaceDuplicate. A
 * sender takes getPendingErrorsBatch, which leaves entries in place, and removes them with
 * ackPending once delivered, so an unacknowledged batch is handed out again. Every public method
 * is synchronized on the instance.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.PeerLogError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class PeerLogErrorBuffer {

    private final int maxPending;
    private final int maxBatchSize;
    private final Map<String, PeerLogError> pending = new LinkedHashMap<>();

    public PeerLogErrorBuffer(int maxPending, int maxBatchSize) {
        // Zero or negative limits are raised to 1.
        this.maxPending = Math.max(1, maxPending);
        this.maxBatchSize = Math.max(1, maxBatchSize);
    }

    public synchronized void offer(PeerLogError error) {
        if (error == null || StringUtils.isBlank(error.getId())) {
            return;
        }
        // When the id is already present, the first entry stays and the size is unchanged, so no
        // trim is needed.
        if (pending.putIfAbsent(error.getId(), error) != null) {
            return;
        }
        trimToCapacity();
    }

    public synchronized void offerOrReplaceDuplicate(PeerLogError error) {
        if (error == null || StringUtils.isBlank(error.getId())) {
            return;
        }
        // Pending entries with the same source file and message but a different id are dropped, so
        // repeats of one error leave only the newest.
        pending.values().removeIf(pendingError -> pendingError != null &&
            !Strings.CS.equals(error.getId(), pendingError.getId()) &&
            Strings.CS.equals(error.getSourceFile(), pendingError.getSourceFile()) &&
            Strings.CS.equals(error.getMessage(), pendingError.getMessage()));
        if (pending.putIfAbsent(error.getId(), error) != null) {
            return;
        }
        trimToCapacity();
    }

    public synchronized List<PeerLogError> getPendingErrorsBatch() {
        if (pending.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a new list holding up to maxBatchSize of the oldest entries.
        List<PeerLogError> out = new ArrayList<>(Math.min(maxBatchSize, pending.size()));
        int count = 0;
        for (PeerLogError error : pending.values()) {
            out.add(error);
            if (++count >= maxBatchSize) {
                break;
            }
        }
        return out;
    }

    public synchronized void ackPending(Collection<PeerLogError> sent) {
        if (sent == null || sent.isEmpty()) {
            return;
        }
        for (PeerLogError error : sent) {
            if (error == null || StringUtils.isBlank(error.getId())) {
                continue;
            }
            pending.remove(error.getId());
        }
    }

    public synchronized void clear() {
        pending.clear();
    }

    private void trimToCapacity() {
        // Evicts the oldest entries; with maxPending 2, a third distinct id evicts the first one.
        while (pending.size() > maxPending) {
            pending.remove(pending.keySet().iterator().next());
        }
    }
}

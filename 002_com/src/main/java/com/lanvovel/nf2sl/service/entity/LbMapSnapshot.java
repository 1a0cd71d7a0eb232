package com.lanvovel.nf2sl.service.entity;

import java.util.List;

/**
 * The load balancer's current exporter-to-peer map. Ready means the map was read; usable means
 * it can be relied on for placing devices.
 */
public class LbMapSnapshot {

    public static final LbMapSnapshot EMPTY = new LbMapSnapshot(false, false, List.of());

    private final boolean ready;
    private final boolean usable;
    private final List<Entry> entries;

    public LbMapSnapshot(boolean ready, boolean usable, List<Entry> entries) {
        this.ready = ready;
        this.usable = usable;
        this.entries = entries;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isUsable() {
        return usable;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * An exporter (device) sent to a peer of a pool; inEffect is false for a mapping not yet
     * applied.
     */
    public record Entry(String deviceIp, String peerIp, int poolId, boolean inEffect) {
    }
}

package com.lanvovel.output;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the output library's counters of one output. An out of -1 means the output has no
 * sent counter; a data points count of -1 means it sends no data points. Nothing is queued.
 */
public class OutputStat {

    private final AtomicLong in = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final long out;
    private final long dataPoints;

    OutputStat(long out, long dataPoints) {
        this.out = out;
        this.dataPoints = dataPoints;
    }

    void count(boolean drop) {
        in.incrementAndGet();
        if (drop) {
            dropped.incrementAndGet();
        }
    }

    public long getIn() {
        return in.get();
    }

    public long getOut() {
        return out;
    }

    public long getDataPoints() {
        return dataPoints;
    }

    public long getDroppedDataPoints() {
        return 0;
    }

    public long getQueueSize() {
        return 0;
    }

    public long getQueueContentSizeKB() {
        return 0;
    }

    public long getDropped() {
        return dropped.get();
    }
}

/*
 * Keeps settings by name and marks a change whenever a stored value differs deeply from the old
 * one; only start clears that mark.
 */
package com.lanvovel.output;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the output stand-in: keeps a configurator's settings and notes when one changes.
 */
public abstract class ClientConfigurator implements IClientConfigurator {

    protected final ILogService logService;
    private final OutputStat stat;
    private final Map<String, Object> settings = new HashMap<>();
    private boolean changed = true;

    protected ClientConfigurator(ILogService logService, long out, long dataPoints) {
        this.logService = logService;
        this.stat = new OutputStat(out, dataPoints);
    }

    protected synchronized void set(String name, Object value) {
        if (!Objects.deepEquals(settings.put(name, value), value)) {
            changed = true;
        }
    }

    protected void count(boolean drop) {
        stat.count(drop);
    }

    @Override
    public OutputStat getStat() {
        return stat;
    }

    @Override
    public synchronized boolean noChanges() {
        return !changed;
    }

    @Override
    public synchronized void start(String outputName) {
        changed = false;
    }
}

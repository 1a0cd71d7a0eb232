/*
 * Holds the load figures one peer reports, for NfoPeer to carry in its heartbeat. Every field is a
 * String with a plain getter and setter, so the peer's formatting passes through unchanged and
 * nothing here parses or checks it. A figure whose setter was never called stays null.
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * Load figures a peer reports with its heartbeat, preformatted as text: percentages and unsigned
 * 64-bit counters.
 */
public class NfoPeerMetrics {

    private String cpuLoadPct;
    private String memUsedPct;
    private String nfoCpuLoadPct;
    private String nfoMemUsedPct;
    private String inputRate;
    private String processRate;
    /**
     * Kept as text because an unsigned 64-bit count above Long.MAX_VALUE would turn negative in a
     * Java long.
     */
    private String drops;

    public String getCpuLoadPct() {
        return cpuLoadPct;
    }

    public void setCpuLoadPct(String cpuLoadPct) {
        this.cpuLoadPct = cpuLoadPct;
    }

    public String getMemUsedPct() {
        return memUsedPct;
    }

    public void setMemUsedPct(String memUsedPct) {
        this.memUsedPct = memUsedPct;
    }

    public String getNfoCpuLoadPct() {
        return nfoCpuLoadPct;
    }

    public void setNfoCpuLoadPct(String nfoCpuLoadPct) {
        this.nfoCpuLoadPct = nfoCpuLoadPct;
    }

    public String getNfoMemUsedPct() {
        return nfoMemUsedPct;
    }

    public void setNfoMemUsedPct(String nfoMemUsedPct) {
        this.nfoMemUsedPct = nfoMemUsedPct;
    }

    public String getInputRate() {
        return inputRate;
    }

    public void setInputRate(String inputRate) {
        this.inputRate = inputRate;
    }

    public String getProcessRate() {
        return processRate;
    }

    public void setProcessRate(String processRate) {
        this.processRate = processRate;
    }

    public String getDrops() {
        return drops;
    }

    public void setDrops(String drops) {
        this.drops = drops;
    }
}

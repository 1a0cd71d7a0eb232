/*
 * Mutable, unvalidated holder for one sample of host and process statistics. It keeps memory and
 * swap totals and usage, per-processor tick counts, CPU load text, and 1, 5 and 15 minute load
 * averages. It also keeps the pid, CPU load and OSHI process handle of one tracked process, plus a
 * time value.
 */
package com.lanvovel.nf2sl.service.entity;

import oshi.software.os.OSProcess;

public class NfoStat {

    private long memTotal;
    private long memUsed;
    private long swapTotal;
    private long swapUsed;
    /**
     * Stored and returned by reference rather than copied, so a caller that edits the array
     * changes this object's data.
     */
    private long[][] processorTicks;
    /**
     * Read and written through getCpuLoad and setCpuLoad; because it is a CharSequence, a mutable
     * builder passed in keeps showing later edits.
     */
    private CharSequence cpuLoadByCore;
    private String sysCpuLoad;
    private String avgCpuLoad;
    private double loadAvg1Min;
    private double loadAvg5Min;
    private double loadAvg15Min;
    private int nfoPid;
    private double nfoCpuLoad;
    /**
     * Null until set; the pid and CPU load are held separately and are not read from this handle
     * here.
     */
    private OSProcess nfoProcess;
    /**
     * This class fixes no unit; the setters accept any value, including zero or negatives, and
     * primitive fields read as zero until set.
     */
    private long time;

    public long getMemTotal() {
        return memTotal;
    }

    public void setMemTotal(long memTotal) {
        this.memTotal = memTotal;
    }

    public long getMemUsed() {
        return memUsed;
    }

    public void setMemUsed(long memUsed) {
        this.memUsed = memUsed;
    }

    public long getSwapTotal() {
        return swapTotal;
    }

    public void setSwapTotal(long swapTotal) {
        this.swapTotal = swapTotal;
    }

    public long getSwapUsed() {
        return swapUsed;
    }

    public void setSwapUsed(long swapUsed) {
        this.swapUsed = swapUsed;
    }

    public long[][] getProcessorTicks() {
        return processorTicks;
    }

    public void setProcessorTicks(long[][] processorTicks) {
        this.processorTicks = processorTicks;
    }

    public CharSequence getCpuLoad() {
        return cpuLoadByCore;
    }

    public void setCpuLoad(CharSequence cpuLoadByCore) {
        this.cpuLoadByCore = cpuLoadByCore;
    }

    public String getSysCpuLoad() {
        return sysCpuLoad;
    }

    public void setSysCpuLoad(String sysCpuLoad) {
        this.sysCpuLoad = sysCpuLoad;
    }

    public String getAvgCpuLoad() {
        return avgCpuLoad;
    }

    public void setAvgCpuLoad(String avgCpuLoad) {
        this.avgCpuLoad = avgCpuLoad;
    }

    public double getLoadAvg1Min() {
        return loadAvg1Min;
    }

    public void setLoadAvg1Min(double loadAvg1Min) {
        this.loadAvg1Min = loadAvg1Min;
    }

    public double getLoadAvg5Min() {
        return loadAvg5Min;
    }

    public void setLoadAvg5Min(double loadAvg5Min) {
        this.loadAvg5Min = loadAvg5Min;
    }

    public double getLoadAvg15Min() {
        return loadAvg15Min;
    }

    public void setLoadAvg15Min(double loadAvg15Min) {
        this.loadAvg15Min = loadAvg15Min;
    }

    public int getNfoPid() {
        return nfoPid;
    }

    public void setNfoPid(int nfoPid) {
        this.nfoPid = nfoPid;
    }

    public double getNfoCpuLoad() {
        return nfoCpuLoad;
    }

    public void setNfoCpuLoad(double nfoCpuLoad) {
        this.nfoCpuLoad = nfoCpuLoad;
    }

    public OSProcess getNfoProcess() {
        return nfoProcess;
    }

    public void setNfoProcess(OSProcess nfoProcess) {
        this.nfoProcess = nfoProcess;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

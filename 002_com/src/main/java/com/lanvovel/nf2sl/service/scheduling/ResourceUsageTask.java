/*
 * Each run samples host memory, swap, per-core CPU load and one monitored process's CPU and memory
 * through OSHI, writes them as key=value log lines, and saves rate-limited control-log alerts when
 * memory usage passes its thresholds. run() refreshes the shared NfoStat through updateStat:
 * memory and swap first, then process CPU in getNfoProcessStat, then core load in getCpuLoad.
 * logProcess then logs the process, UDP and runtime statistics. Delta baselines (processor ticks,
 * previous OSProcess, sample time) live inside the NfoStat itself, so newStat can hand a caller
 * its own copy to compute deltas from.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.IGlobalStatisticsProvider;
import com.lanvovel.nf2sl.service.ISystemStatsProvider;
import com.lanvovel.nf2sl.service.entity.NfoStat;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.SunMemoryImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

public class ResourceUsageTask implements Runnable, ISystemStatsProvider, IGlobalStatisticsProvider {
    private static final Log log = LogFactory.getLog(ResourceUsageTask.class);
    /**
     * Minimum gap in milliseconds (ten minutes) between two alerts of the same kind, compared
     * against System.currentTimeMillis differences.
     */
    private static final long NOTIFICATION_INTERVAL = 600_000;

    private final GlobalMemory memory;
    private final OperatingSystem os;
    private final CentralProcessor processor;
    private final IConnectionContext connectionContext;
    private final IStatisticsService statisticsService;
    private final IApplicationLogService logService;
    private final Executor taskExecutor;
    /**
     * Maps raw statistic descriptions to derived log labels, so each description is converted only
     * once.
     */
    private final Map<String, String> statItemsCache = new HashMap<>();
    private final double memUsedThreshold;
    private final double swapUsedThreshold;
    /**
     * Starting at zero lets the first over-threshold run alert at once, because the current time
     * minus zero exceeds the interval.
     */
    private long lastMemNotification = 0;
    private long lastSwapNotification = 0;
    private final LogLevel memAlertLogLevel;
    private final IUdpStat udpStat;
    /**
     * Sample reused on every run; besides the logged values it carries the baselines the next
     * run's deltas are measured from.
     */
    private final NfoStat stat = new NfoStat();

    public ResourceUsageTask(IConnectionContext conContext, IStatisticsService statisticsService, IServerStaticConfig serverStaticConfig,
                             IApplicationLogService logService, Executor taskExecutor, double memUsedThreshold, double swapUsedThreshold,
                             String memAlertLogLevel) {
        this.connectionContext = conContext;
        this.statisticsService = statisticsService;
        this.logService = logService;
        this.taskExecutor = taskExecutor;
        this.memUsedThreshold = memUsedThreshold;
        this.swapUsedThreshold = swapUsedThreshold;
        // An empty or null level disables alerts; a name that is not a LogLevel constant makes
        // valueOf throw and fails construction.
        this.memAlertLogLevel = StringUtils.isNotEmpty(memAlertLogLevel) ? LogLevel.valueOf(memAlertLogLevel) : null;
        SystemInfo sysInfo = new SystemInfo();
        this.memory = initMemory(sysInfo);
        this.os = initOS(sysInfo);
        this.processor = initProcessor(sysInfo);
        this.udpStat = NativeUtils.IS_OS_LINUX ? new LinuxUdpStat(conContext, serverStaticConfig) : new WinUdpStat();
    }

    private GlobalMemory initMemory(SystemInfo sysInfo) {
        try {
            return sysInfo.getHardware().getMemory();
        } catch (Exception e) {
            log.warn("Memory monitor init failed", e);
            // Memory falls back instead of becoming null because updateStat dereferences it
            // without a check.
            return new SunMemoryImpl();
        }
    }

    private OperatingSystem initOS(SystemInfo sysInfo) {
        try {
            return sysInfo.getOperatingSystem();
        } catch (Exception e) {
            log.warn("OS monitor init failed", e);
            // A null OS turns process sampling off in getNfoProcessStat.
            return null;
        }
    }

    private CentralProcessor initProcessor(SystemInfo sysInfo) {
        try {
            CentralProcessor p = sysInfo.getHardware().getProcessor();
            if (p != null) {
                // These ticks are the first baseline, so the first getCpuLoad reports load since
                // construction.
                stat.setProcessorTicks(p.getProcessorCpuLoadTicks());
            }
            return p;
        } catch (Exception e) {
            log.warn("Processor monitor init failed", e);
            return null;
        }
    }

    @Override
    public void run() {
        updateStat(stat);
        // For example, 6 GiB used of 8 GiB gives 0.75, logged as 75.0.
        double memUsage = (double) stat.getMemUsed() / stat.getMemTotal();
        // No swap yields 0.0, so the swap threshold comparison cannot pass.
        double swapUsage = stat.getSwapTotal() > 0 ? (double) stat.getSwapUsed() / stat.getSwapTotal() : 0.0;
        log.info(String.format("mem_used_bytes=%d mem_used_percent=%.1f swap_used_bytes=%d swap_used_percent=%.1f cpu_load_avg_percent=%s",
                stat.getMemUsed(), memUsage * 100.0, stat.getSwapUsed(), swapUsage * 100.0, stat.getAvgCpuLoad()));
        if (stat.getCpuLoad() != null) {
            log.info("cpu_load_by_core_percent=\"" + stat.getCpuLoad() + "\"");
        }
        logProcess();
        // The swap check sits inside the memory check, so swap is alerted only while physical
        // memory is also over its threshold.
        if (memAlertLogLevel != null) {
            if (memUsage > memUsedThreshold) {
                long curTime = System.currentTimeMillis();
                // With an alert at t=0, a run at 300000 is skipped and a run at 600000 alerts
                // again.
                if (curTime - lastMemNotification >= NOTIFICATION_INTERVAL) {
                    lastMemNotification = curTime;
                    // The save is handed to taskExecutor, with sizes formatted as readable byte
                    // strings.
                    taskExecutor.execute(() -> logService.saveCtrlLog(memAlertLogLevel, "mem.physical.usage",
                            FormatUtil.formatBytes(stat.getMemTotal()), FormatUtil.formatBytes(stat.getMemUsed())));
                }
                if (swapUsage > swapUsedThreshold && curTime - lastSwapNotification >= NOTIFICATION_INTERVAL) {
                    lastSwapNotification = curTime;
                    taskExecutor.execute(() -> logService.saveCtrlLog(memAlertLogLevel, "mem.swap.usage",
                            FormatUtil.formatBytes(stat.getSwapTotal()), FormatUtil.formatBytes(stat.getSwapUsed())));
                }
            }
        }
    }

    @Override
    public NfoStat newStat() {
        // Only the baselines are copied, so a caller's updateStat measures deltas from this task's
        // last sample; the memory and load fields stay at their defaults.
        NfoStat stat = new NfoStat();
        stat.setProcessorTicks(this.stat.getProcessorTicks());
        stat.setNfoProcess(this.stat.getNfoProcess());
        stat.setTime(this.stat.getTime());
        return stat;
    }

    @Override
    public void updateStat(NfoStat stat) {
        stat.setMemTotal(memory.getTotal());
        // Used is total minus available, so whatever OSHI reports as available counts as free.
        stat.setMemUsed(stat.getMemTotal() - memory.getAvailable());
        // Without virtual memory info, as can happen with the fallback implementation, swap is
        // reported as zero.
        if (memory.getVirtualMemory() != null) {
            stat.setSwapTotal(memory.getVirtualMemory().getSwapTotal());
            stat.setSwapUsed(memory.getVirtualMemory().getSwapUsed());
        } else {
            stat.setSwapTotal(0);
            stat.setSwapUsed(0);
        }
        getNfoProcessStat(stat);
        getCpuLoad(stat);
    }

    private void getNfoProcessStat(NfoStat stat) {
        if (os != null) {
            int pid = connectionContext.getPID();
            if (pid > 0) {
                OSProcess ps = os.getProcess(pid);
                if (ps != null) {
                    long curTime = System.nanoTime();
                    double cpuLoad;
                    double psTime, interval;
                    OSProcess prevProcess = stat.getNfoProcess();
                    // With a prior sample of the same pid, CPU time is a delta over the wall time
                    // since that sample, in milliseconds (nanoTime difference divided by 1e6);
                    // otherwise cumulative CPU time over the process uptime is used.
                    if (prevProcess != null && prevProcess.getProcessID() == pid) {
                        psTime = (ps.getKernelTime() - prevProcess.getKernelTime() + ps.getUserTime() - prevProcess.getUserTime());
                        interval = (curTime - stat.getTime()) / 1e6;
                    } else {
                        psTime = ps.getKernelTime() + ps.getUserTime();
                        interval = ps.getUpTime();
                    }
                    // Example: 500 ms of CPU over a 1000 ms interval is 50; on 4 logical
                    // processors it becomes 12.5. A zero interval yields 0.
                    cpuLoad = interval != 0 ? psTime / interval * 100 : 0;
                    if (processor != null && processor.getLogicalProcessorCount() > 0) {
                        cpuLoad = cpuLoad / processor.getLogicalProcessorCount();
                    }
                    stat.setNfoPid(pid);
                    stat.setNfoCpuLoad(cpuLoad);
                    stat.setNfoProcess(ps);
                    stat.setTime(curTime);
                }
            } else {
                // Clearing the previous process makes the next valid pid start from its uptime
                // average rather than a delta against another process.
                stat.setNfoPid(0);
                stat.setNfoProcess(null);
            }
        }
    }

    private void logProcess() {
        // UDP and runtime statistics are logged only while a process id is known; otherwise UDP
        // state is cleared.
        if (stat.getNfoPid() > 0) {
            OSProcess ps = stat.getNfoProcess();
            if (ps != null) {
                log.info(String.format("nfo_os_pid=%d nfo_cpu_load_avg_percent=%.1f nfo_virt_mem_bytes=%d nfo_res_mem_bytes=%d",
                        stat.getNfoPid(), stat.getNfoCpuLoad(), ps.getVirtualSize(), ps.getResidentSetSize()));
            }
            try {
                udpStat.logUdpStat();
                udpStat.logUdpInfo();
            } catch (Exception e) {
                // The exception is caught here so runtime statistics below are still logged.
                log.warn("UDP stat failed" + e);
            }
            logNfoStatistics();
        } else {
            udpStat.clear();
        }
    }

    private void logNfoStatistics() {
        // Runtime statistics are fetched only while connected.
        if (!connectionContext.isConnected()) {
            return;
        }
        try {
            List<StatisticsItem<Long>> stat = statisticsService.getRuntimeStatistics();
            StringBuilder buf = new StringBuilder("NFO stat:");
            for (StatisticsItem<Long> item : stat) {
                if (item.getDescription() != null) {
                    // Example: "Packets received (per sec)" becomes "Packets received_per sec)",
                    // then "Packets_received_per_sec)", then loses ")" and is lowercased to
                    // "packets_received_per_sec".
                    String label = statItemsCache.computeIfAbsent(item.getDescription(),
                            k -> item.getDescription().replace(" (", "_").replace(' ', '_').replace('/', '_')
                                    .replace(")", "").toLowerCase());
                    // Values print as unsigned, so -1 appears as 18446744073709551615; a null
                    // value prints as 0.
                    buf.append(' ').append(label).append('=').append(item.getValue() != null ? Long.toUnsignedString(item.getValue()) : "0");
                }
            }
            log.info(buf);
        } catch (Exception e) {
            log.warn("NFO statistics failed: " + e.getMessage());
        }
    }

    private void getCpuLoad(NfoStat stat) {
        if (processor != null) {
            // Ticks from the previous sample; load is measured between them and the present.
            long[][] ticks = stat.getProcessorTicks();
            if (ticks != null) {
                try {
                    double[] load;
                    double avg;
                    double sum = 0;
                    StringBuilder procCpu = new StringBuilder();
                    // OSHI returns one fraction between 0 and 1 per logical processor.
                    load = processor.getProcessorCpuLoadBetweenTicks(ticks);
                    for (int i = 0; i < load.length; i++) {
                        avg = load[i];
                        if (i != 0) {
                            procCpu.append(String.format(" | %.1f", avg * 100.0));
                        } else {
                            procCpu.append(String.format("%.1f", avg * 100.0));
                        }
                        sum += avg;
                    }

                    // Per-core text such as "12.5 | 40.0"; the average is the mean fraction times
                    // 100.
                    stat.setCpuLoad(procCpu);
                    stat.setAvgCpuLoad(String.format("%.1f", sum / load.length * 100.0));
                } catch (Exception e) {
                    log.warn("CPU load log failed", e);
                    // On failure both load fields read "n/a" instead of keeping stale values.
                    stat.setCpuLoad("n/a");
                    stat.setAvgCpuLoad("n/a");
                }
            }
            // Ticks are refreshed even after a failure and become the next baseline; when the
            // baseline was null, this call only stores ticks and leaves the load fields untouched.
            stat.setProcessorTicks(processor.getProcessorCpuLoadTicks());
        }
    }
}

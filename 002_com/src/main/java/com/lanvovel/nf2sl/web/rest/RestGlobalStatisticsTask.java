/*
 * Pushes host and NFO process resource figures to Atmosphere subscribers and also serves them on
 * demand. run() refreshes the shared NfoStat snapshot and broadcasts it, but only while at least
 * one resource is attached. Otherwise it sets needRefresh so that getGlobalStatistics() re-reads
 * the provider instead of returning stale figures. Both paths format the same snapshot through
 * buildStatList().
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.IGlobalStatisticsProvider;
import com.lanvovel.nf2sl.service.entity.NfoStat;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.web.entity.GlobalStatisticsList;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.Broadcaster;

public class RestGlobalStatisticsTask implements Runnable, IGlobalStatisticsAware {
    
    /**
     * Supplies the snapshot object and refreshes it in place on each updateStat call.
     */
    private final IGlobalStatisticsProvider globalStatProvider;
    /**
     * Single mutable snapshot reused for every refresh; run() and getGlobalStatistics() both read
     * and update it.
     */
    private final NfoStat stat;
    /**
     * True while broadcasts are skipped, meaning the snapshot may be out of date.
     */
    private final AtomicBoolean needRefresh = new AtomicBoolean();

    public RestGlobalStatisticsTask(IGlobalStatisticsProvider globalStatProvider) {
        this.globalStatProvider = globalStatProvider;
        this.stat = globalStatProvider.newStat();
    }

    @Override
    public void run() {
        try {
            final Broadcaster b = AsyncUtils.getBroadcaster();
            if (b != null && !b.getAtmosphereResources().isEmpty()) {
                // The snapshot is refreshed only when someone is listening, so idle periods cost
                // no provider calls.
                globalStatProvider.updateStat(stat);
                needRefresh.set(false);
                List<StatisticsItem<String>> statList = buildStatList();
                b.broadcast(new NfiRestMessage(new GlobalStatisticsList(statList)));
            } else {
                // Marks the snapshot stale so the next on-demand read refreshes it first.
                needRefresh.set(true);
            }
        } catch (Throwable e) {
            // Anything thrown, Errors included, is logged as a warning rather than escaping run().
            LogFactory.getLog(this.getClass()).warn("Global stat exception: " + e);
        }
    }

    private List<StatisticsItem<String>> buildStatList() {
        // Byte counts become whole MiB by integer division, e.g. 2147483648 / 1048576 = 2048.
        // Percentages use floating division, e.g. 2 GiB used of 8 GiB formats as 25.0.
        List<StatisticsItem<String>> statList = new ArrayList<>(stat.getNfoProcess() != null ? 8 : 5);
        statList.add(new StatisticsItem<>("Mem used MiB", String.valueOf((stat.getMemUsed() / 1048576L))));
        statList.add(new StatisticsItem<>("Mem used %", String.format("%.1f", stat.getMemUsed() / (double) stat.getMemTotal() * 100)));
        statList.add(new StatisticsItem<>("Swap used MiB", String.valueOf((stat.getSwapUsed() / 1048576L))));
        statList.add(new StatisticsItem<>("Swap used %", String.format("%.1f", stat.getSwapUsed() / (double) stat.getSwapTotal() * 100)));
        statList.add(new StatisticsItem<>("CPU(s) load avg %", stat.getAvgCpuLoad()));
        statList.add(new StatisticsItem<>("CPU(s) load %", stat.getCpuLoad().toString()));
        // The three NFO rows appear only when the provider reported an NFO process.
        if (stat.getNfoProcess() != null) {
            statList.add(new StatisticsItem<>("NFO CPU(s) load %", String.format("%.1f", stat.getNfoCpuLoad())));
            statList.add(new StatisticsItem<>("NFO virtual size, MiB", String.valueOf((stat.getNfoProcess().getVirtualSize() / 1048576L))));
            statList.add(new StatisticsItem<>("NFO resident set size, MiB", String.valueOf((stat.getNfoProcess().getResidentSetSize() / 1048576L))));
        }
        return statList;
    }

    @Override
    public List<StatisticsItem<String>> getGlobalStatistics() {
        // The flag is read but not cleared here, so every call refreshes until run() next
        // broadcasts.
        if (needRefresh.get()) {
            globalStatProvider.updateStat(stat);
        }
        return buildStatList();
    }
    
}

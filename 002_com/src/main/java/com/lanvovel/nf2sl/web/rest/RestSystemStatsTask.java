/*
 * Collects host and process statistics into one shared NfoStat and formats them as labelled
 * strings, both for broadcast and for direct requests. run() refreshes and broadcasts only when
 * the Atmosphere broadcaster has attached resources; otherwise it only sets needRefresh.
 * getSystemStatistics() refreshes on its own when that flag is set, so direct callers do not get
 * stale data after skipped runs.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.service.ISystemStatsProvider;
import com.lanvovel.nf2sl.service.entity.NfoStat;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.SystemStatisticsList;
import com.lanvovel.nf2sl.web.util.AsyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.Broadcaster;

public class RestSystemStatsTask implements Runnable, ISystemStatsAware {

    private final ISystemStatsProvider systemStatsProvider;
    private final NfoStat stat;

    /**
     * Starts false; set when run() skipped the update because no clients were attached.
     */
    private final AtomicBoolean needRefresh = new AtomicBoolean();

    public RestSystemStatsTask(ISystemStatsProvider systemStatsProvider) {
        this.systemStatsProvider = systemStatsProvider;
        this.stat = systemStatsProvider.newStat();
    }

    @Override
    public void run() {
        try {
            Broadcaster broadcaster = AsyncUtils.getBroadcaster();

            if(broadcaster != null && !broadcaster.getAtmosphereResources().isEmpty()) {

                systemStatsProvider.updateStat(stat);
                // Cleared right after updating, so a later direct request reuses these fresh
                // values.
                needRefresh.set(false);

                List<StatisticsItem<String>> statList = buildStatList();

                broadcaster.broadcast(new NfiRestMessage(new SystemStatisticsList(statList)));
            } else {
                // Lets getSystemStatistics() refresh the stat itself, because this run skipped the
                // update.
                needRefresh.set(true);
            }
        } catch (Throwable e) {
            //this is background task, just log the exception
            LogFactory.getLog(getClass()).warn("Global stat exception: " + e);
        }
    }


    private List<StatisticsItem<String>> buildStatList() {
        List<StatisticsItem<String>> statList = new ArrayList<StatisticsItem<String>>(
                (stat.getNfoProcess() != null) ? 8 : 5
        );
        // Dividing by 1024 twice turns bytes into whole MiB, truncating: 1,610,612,736 gives 1536.
        statList.add(new StatisticsItem<String>("Mem used (MiB)", String.valueOf(stat.getMemUsed() / 1024 / 1024)));
        // The cast to double avoids integer division: 2 GiB used of 8 GiB gives 25.0; a zero total
        // yields NaN or Infinity rather than an exception.
        statList.add(new StatisticsItem<String>("Mem used (%)", String.format("%.1f", (double) stat.getMemUsed() / stat.getMemTotal() * 100)));
        statList.add(new StatisticsItem<String>("Swap used (MiB)", String.valueOf(stat.getSwapUsed() / 1024 / 1024)));
        statList.add(new StatisticsItem<String>("Swap used (%)", String.format("%.1f", (double) stat.getSwapUsed() / stat.getSwapTotal() * 100)));
        statList.add(new StatisticsItem<String>("CPU load avg (%)", stat.getAvgCpuLoad()));
        statList.add(new StatisticsItem<String>("CPU load by core (%)", stat.getCpuLoad().toString()));

        // The three process rows are added only when process details are available.
        if(stat.getNfoProcess() != null) {
            statList.add(new StatisticsItem<String>("NFO CPU load avg (%)", String.format("%.1f", stat.getNfoCpuLoad())));
            statList.add(new StatisticsItem<String>("NFO virtual mem size (MiB)", String.valueOf(stat.getNfoProcess().getVirtualSize() / 1024 / 1024)));
            statList.add(new StatisticsItem<String>("NFO resident set size (MiB)", String.valueOf(stat.getNfoProcess().getResidentSetSize() / 1024 / 1024)));
        }


        return statList;
    }

    @Override
    public List<StatisticsItem<String>> getSystemStatistics() {
        // Only updates when the last run skipped the refresh; otherwise it formats the values from
        // that run.
        if (needRefresh.get()) {
            systemStatsProvider.updateStat(stat);
        }

        return buildStatList();
    }

}

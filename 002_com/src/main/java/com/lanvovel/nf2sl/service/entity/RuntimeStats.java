package com.lanvovel.nf2sl.service.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runtime statistics read from the flow engine: the common counters and the counters per device
 * address.
 */
public class RuntimeStats {

    private final List<StatisticsItem<Long>> commonStats;
    private final Map<String, DeviceStatisticsItem> deviceStats;

    public RuntimeStats() {
        this(Collections.emptyList(), Collections.emptyMap());
    }

    public RuntimeStats(List<StatisticsItem<Long>> commonStats, Map<String, DeviceStatisticsItem> deviceStats) {
        this.commonStats = commonStats;
        this.deviceStats = deviceStats;
    }

    public List<StatisticsItem<Long>> getCommonStats() {
        return commonStats;
    }

    public Map<String, DeviceStatisticsItem> getDeviceStats() {
        return deviceStats;
    }
}

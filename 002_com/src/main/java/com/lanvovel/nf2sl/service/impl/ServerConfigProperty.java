package com.lanvovel.nf2sl.service.impl;

/**
 * Integer properties of the server (flow engine) configuration file. The name is the key in the
 * file, toString the label shown to users. A property without default is unset unless the file
 * sets it.
 */
public enum ServerConfigProperty {

    WT_COUNT("Work threads count", 4, 1, 256),
    KT_COUNT("Cron threads count", 2, 1, 256),
    OT_COUNT("Output threads count", 2, 1, 256),
    MAX_QOS_QSIZE("Maximum QoS queue size", 100000, 1000, 100000000),
    CONFIG_PORT("Configuration port", null, 1, 65535),
    CONTROLLER_PORT("Controller port", null, 1, 65535);

    private final String label;
    private final Integer defaultValue;
    private final int min;
    private final int max;

    ServerConfigProperty(String label, Integer defaultValue, int min, int max) {
        this.label = label;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public Integer getDefaultValue() {
        return defaultValue;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public boolean isValid(int value) {
        return value >= min && value <= max;
    }

    @Override
    public String toString() {
        return label;
    }
}

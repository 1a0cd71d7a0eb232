package com.lanvovel.output;

import java.util.function.Consumer;

/**
 * Stand-in for the output library's configurator of one output: it takes the output's settings
 * and receives the syslog messages that the engine sends to the output.
 */
public interface IClientConfigurator extends Consumer<String> {

    OutputStat getStat();

    /**
     * False when a setting changed since the last start.
     */
    boolean noChanges();

    void start(String outputName);
}

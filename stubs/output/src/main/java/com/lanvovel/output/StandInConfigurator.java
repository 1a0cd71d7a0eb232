package com.lanvovel.output;

/**
 * Part of the output stand-in: the configurator of an output whose target (a cloud or remote
 * service) no machine here reaches. It takes the settings, sends nothing and counts every
 * message it receives as dropped.
 */
public abstract class StandInConfigurator extends ClientConfigurator {

    protected StandInConfigurator(ILogService logService, long dataPoints) {
        super(logService, 0, dataPoints);
    }

    public void setOutThreads(int outThreads) {
        set("outThreads", outThreads);
    }

    public void setOutIntMillis(long outIntMillis) {
        set("outIntMillis", outIntMillis);
    }

    @Override
    public synchronized void start(String outputName) {
        super.start(outputName);
        logService.warn(outputName + " is a stand-in output: nothing is sent, received messages are counted as dropped");
    }

    @Override
    public void accept(String message) {
        count(true);
    }
}

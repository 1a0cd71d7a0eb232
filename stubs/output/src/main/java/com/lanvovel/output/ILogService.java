package com.lanvovel.output;

/**
 * Stand-in for the output library's log: where its configurators report to the application.
 */
public interface ILogService {

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}

/*
 * Declares logging of UDP counters and per-port socket details, plus a reset.
 */
package com.lanvovel.nf2sl.service.scheduling;

/** UDP statistics logging */
public interface IUdpStat {

    void logUdpStat();

    void logUdpInfo();

    void clear();

}

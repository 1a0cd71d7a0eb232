package com.lanvovel.output;

import java.net.InetAddress;

/**
 * Stand-in for the output library's pool of syslog receivers: one per address and port.
 */
public interface IUdpSyslogServerPool {

    UdpSyslogServer get(InetAddress address, int port);
}

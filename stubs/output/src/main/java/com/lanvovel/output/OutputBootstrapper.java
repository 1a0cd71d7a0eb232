package com.lanvovel.output;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the output library's bootstrapper of one output: it receives the syslog messages
 * that the engine sends over UDP to the output's address and port and hands each one to the
 * output's configurator.
 */
public class OutputBootstrapper<C extends IClientConfigurator> {

    private final C configurator;
    private String name;
    private InetAddress address;
    private int port;
    private UdpSyslogServer server;

    public OutputBootstrapper(String name, C configurator) {
        this.name = name;
        this.configurator = configurator;
    }

    public C getConfigurator() {
        return configurator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * True when started on the current address and port and no setting changed since.
     */
    public synchronized boolean noChanges() {
        return server != null && server.getAddress().equals(new InetSocketAddress(address, port))
                && configurator.noChanges();
    }

    /**
     * (Re)starts receiving on the current address and port.
     */
    public synchronized void start(IUdpSyslogServerPool pool) {
        close();
        configurator.start(name);
        UdpSyslogServer s = pool.get(address, port);
        s.add(configurator);
        server = s;
    }

    public synchronized void close() {
        if (server != null) {
            server.remove(configurator);
            server = null;
        }
    }
}

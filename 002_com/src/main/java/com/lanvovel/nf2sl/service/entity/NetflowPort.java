/*
 * An immutable listener port number with an enabled flag, compared by both values. The
 * one-argument constructor makes an enabled port, and JAXB uses the private no-argument one.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A NetFlow/IPFIX listener port of the flow engine; a disabled port stays configured but unused.
 */
@XmlType(name = "netflowPort")
@XmlAccessorType(XmlAccessType.FIELD)
public class NetflowPort {

    private int port;
    private boolean enabled;

    private NetflowPort() {
    }

    public NetflowPort(int port) {
        this(port, true);
    }

    public NetflowPort(int port, boolean enabled) {
        this.port = port;
        this.enabled = enabled;
    }

    public int getPort() {
        return port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields count, so port 2055 enabled and port 2055 disabled are not equal.
        return o instanceof NetflowPort && ((NetflowPort) o).port == port && ((NetflowPort) o).enabled == enabled;
    }

    @Override
    public int hashCode() {
        // Doubling the port leaves the low bit for the flag, so 2055 enabled hashes to 4111 and
        // 2055 disabled to 4110.
        return port * 2 + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return enabled ? String.valueOf(port) : port + " (disabled)";
    }
}

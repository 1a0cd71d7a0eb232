/*
 * Extends DataInput with reads for unsigned 32-bit integers, fixed-length ASCII, and IPv4, IPv6
 * and socket addresses.
 */
package com.lanvovel.nf2sl.coss.io;

import java.io.DataInput;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface ICossInput extends DataInput {
    /**
     * The return type is long because an unsigned 32-bit value can exceed Integer.MAX_VALUE.
     */
    long readUnsignedInt() throws IOException;
    String readAscii(int length) throws IOException;
    InetAddress readInetAddressAsString(int maxLength) throws IOException;
    InetSocketAddress readInetSocketAddress(int maxLength) throws IOException;
    Inet4Address readInet4Address() throws IOException;
    Inet6Address readInet6Address() throws IOException;
}

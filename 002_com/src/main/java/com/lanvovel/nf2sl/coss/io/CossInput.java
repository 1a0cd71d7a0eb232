package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Basic input data stream providing support for reading Coss primitives over
 * underlying {@link InputStream} and encoded in network byte order.
 *
 */
public class CossInput extends DataInputStream implements ICossInput {

    /**
     * Creates a new data input stream to read data from the specified
     * underlying input stream
     * 
     * @param in
     *            the underlying input stream
     */
    public CossInput(InputStream in) {
        super(in);
    }

    @Override
    public long readUnsignedInt() throws IOException {
        // The wire value is an unsigned 32-bit integer; readInt alone gives negative results above
        // 0x7FFFFFFF.
        return ByteUtils.getUnsignedInteger(this.readInt());
    }

    @Override
    public String readAscii(int length) throws IOException {
        // A length of zero reads nothing and decodes an empty byte array.
        if (length < 0) {
            throw new IOException("Unexpected string length: " + length);
        }
        // read in chunks so that memory grows only with the data actually received
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the stream ends before n bytes arrive.
            this.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return ASCIIUtils.decode(out.toByteArray());
    }

    @Override
    public InetAddress readInetAddressAsString(int length) throws IOException {
        // An address literal is parsed without a lookup; a host name triggers a DNS resolution.
        return InetAddress.getByName(this.readAscii(length));
    }

    @Override
    public InetSocketAddress readInetSocketAddress(int length) throws IOException {
        if (length > 0) {
            // The 2-byte port comes first and counts toward length, e.g. length 10 leaves 8
            // address characters; length 1 gives -1 and readAscii throws.
            int port = this.readUnsignedShort();
            InetAddress address = this.readInetAddressAsString(length - 2);
            return new InetSocketAddress(address, port);
        } else {
            throw new IOException("Unexpected socket address length: " + length);
        }
    }

    @Override
    public Inet4Address readInet4Address() throws IOException {
        return (Inet4Address) this.readInetAddress(4);
    }

    @Override
    public Inet6Address readInet6Address() throws IOException {
        // getByAddress returns an Inet4Address for an IPv4-mapped 16-byte address, and this cast
        // then throws ClassCastException.
        return (Inet6Address) this.readInetAddress(16);
    }

    private InetAddress readInetAddress(int len) throws IOException {
        byte[] buf = new byte[len];
        this.readFully(buf);
        return InetAddress.getByAddress(buf);
    }
}

package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.Const;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Basic output data stream providing support for writing Coss primitives over
 * underlying {@link OutputStream} and encoded in network byte order.
 *
 */
public class CossOutput extends DataOutputStream implements ICossOutput {

    /**
     * Creates a new data output stream to write data to the specified
     * underlying output stream
     * 
     * @param out
     *            the specified output stream
     */
    public CossOutput(OutputStream out) {
        super(out);
    }

    @Override
    public void writeUnsignedInt(long value) throws IOException {
        // Values up to 0xFFFFFFFF keep their low 32 bits in the int cast, e.g. 4294967295 is sent
        // as all ones.
        if (value > 0xFFFFFFFFl) {
            throw new IOException("uint32 is too big: " + value);
        }
        this.writeInt((int) value);
    }

    @Override
    public void writeInt(Integer value) throws IOException {
        // Null is sent as 0 and cannot be told apart from an explicit zero.
        this.writeInt(value != null ? value : 0);
    }

    @Override
    public void writeLong(Long value) throws IOException {
        this.writeLong(value != null ? value : 0);
    }

    @Override
    public void writeAscii(String value) throws IOException {
        // Only the characters are written, with no length or terminator; the caller frames the
        // string.
        this.write(value.getBytes(Const.Protocol.CHARSET));
    }

    @Override
    public void writeInetAddress(InetAddress address) throws IOException {
        this.writeAscii(address.getHostAddress());
    }

    @Override
    public void writeInetSocketAddress(InetSocketAddress socketAddress) throws IOException {
        // The port goes before the address text, the same order readInetSocketAddress expects.
        this.writeShort(socketAddress.getPort());
        this.writeInetAddress(socketAddress.getAddress());
    }
}

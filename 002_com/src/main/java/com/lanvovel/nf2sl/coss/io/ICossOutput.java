/*
 * Extends DataOutput and Flushable with writes for unsigned 32-bit integers, boxed Integer and
 * Long values, ASCII text, and plain or socket addresses, matching ICossInput's extra reads.
 */
package com.lanvovel.nf2sl.coss.io;

import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface ICossOutput extends DataOutput, Flushable {
    void writeUnsignedInt(long unsignedInt) throws IOException;
    void writeInt(Integer v) throws IOException;
    void writeLong(Long v) throws IOException;
    void writeAscii(String v) throws IOException;
    void writeInetAddress(InetAddress v) throws IOException;
    void writeInetSocketAddress(InetSocketAddress v) throws IOException;
}

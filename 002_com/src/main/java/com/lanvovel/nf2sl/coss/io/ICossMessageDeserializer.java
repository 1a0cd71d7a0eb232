/*
 * Contract for decoding the next Packet from an input source.
 */
package com.lanvovel.nf2sl.coss.io;

import java.io.IOException;

public interface ICossMessageDeserializer {
    Packet readPacket() throws IOException;
}

/*
 * Contract for encoding one Packet to an output destination.
 */
package com.lanvovel.nf2sl.coss.io;

import java.io.IOException;

public interface ICossMessageSerializer {
    void writePacket(Packet packet) throws IOException;
}

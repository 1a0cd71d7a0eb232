package com.lanvovel.nf2sl.coss.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic Coss message serializer that encodes the Coss messages to the underlying
 * {@link OutputStream} using the Coss protocol message structure.
 * Services effectively as a factory for serializing outgoing messages from the
 * domain objects.
 * <ul>
 * <li>This class is not thread-safe.</li>
 * <li>An instance can be further reused depending on the output stream
 * implementation: for instance, in the blocking sockets case it can be used as
 * long as the underlying socket IO streams are valid.</li>
 * </ul>
 * 
 */
public class CossMessageSerializer implements ICossMessageSerializer {
    private static final Log log = LogFactory.getLog(CossMessageSerializer.class);

    /**
     * Shared by every serializer instance, so it must hold no per-stream state.
     */
    private final static TlvWriter tlvWriter = new TlvWriter();
    private final ICossOutput output;

    /**
     * The new instance of Coss message serializer
     * 
     * @param output the underlying output stream for writing the messages
     */
    public CossMessageSerializer(OutputStream output) {
        this.output = new CossOutput(output);
    }

    public void writePacket(Packet packet) throws IOException {
        // Checked before any byte is written, so an oversized packet never leaves a partial header
        // on the stream.
        if (packet.getLength() > 0xFFFFFFFFL) {
            throw new IOException("Message is too long: " + packet.getLength());
        }
        //write header
        this.writePacketHeader(packet);
        //write body
        this.writePacketBody(packet);
        //flush underlying output stream
        output.flush();
        log.debug("Sent " + packet.getLength() + " bytes to NFO server");
    }

    protected void writePacketHeader(Packet packet) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(packet);
        }
        // write header
        output.write(packet.getProtocolVersion());
        output.write(0); // filler byte
        // 0 in the header tells the reader the packet has no records.
        if (packet.getDataRecords().isEmpty()) {
            output.writeShort(0);
        }
        else {
            // write type id of the first data record of the packet
            output.writeShort(packet.getDataRecords().get(0).getTypeId());
        }
        output.writeUnsignedInt(packet.getLength());
        // My cookie is written before his, the reverse of the reader's order.
        output.writeShort(packet.getMyCookie());
        output.writeShort(packet.getHisCookie());
        output.writeShort(50681); // magic
    }
    
    protected void writePacketBody(Packet packet) throws IOException {
        List<DataRecord> records = packet.getDataRecords();
        for (int i = 0; i < records.size(); i++) {
            // The last record carries 0 as its next type, which ends the reader's loop.
            int nextRecordTypeId = (i+1) < records.size() ? records.get(i + 1).getTypeId() : 0;
            DataRecord rec = records.get(i);
            this.writeDataRecordHeader(nextRecordTypeId, rec);
            this.writeDataRecordBody(rec);
        }
    }

    protected void writeDataRecordHeader(int nextRecordTypeId, DataRecord rec) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(rec);
        }
        output.writeShort(nextRecordTypeId);
        // write data record total length
        output.writeUnsignedInt(rec.getSize());
    }
    
    /**
     * Writes TLV objects of the data record body to the output stream.
     * 
     * @param rec
     * @throws IOException
     */
    protected void writeDataRecordBody(DataRecord rec) throws IOException {
        for (TlvObject<?> tlv : rec.getValue()) {
            if (log.isDebugEnabled()) {
                log.debug(tlv);
            }
            try {
                tlv.accept(tlvWriter, output);
            } catch (IOException e) {
                // IOExceptions pass through unchanged; other failures are wrapped so writePacket
                // throws only IOException.
                throw e;
            } catch (Exception e) {
                // unexpected runtime error
                throw new IOException("Data record body write failure", e);
            }
        }
    }
}

package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ITlvObjectFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic Coss message deserializer that supports reading Coss object types as
 * defined in {@link TlvType}. Services effectively as a factory for
 * deserializing incoming messages to the domain objects.
 * <ul>
 * <li>Each instance of this class expects the input stream during construction
 * and is not thread-safe.</li>
 * <li>An instance can be further reused depending on the input stream
 * implementation: for instance, in the blocking sockets case it can be used as
 * long as the underlying socket IO streams are valid.</li>
 * </ul>
 *
 */
public class CossMessageDeserializer implements ICossMessageDeserializer {
    private static final Log log = LogFactory.getLog(CossMessageDeserializer.class);

    private ICossInput input;
    private TlvReader tlvReader;
    private IConnectionContext connectionContext;
    
    /**
     * The new instance of Coss message deserializer
     * 
     * @param input the underlying input stream for reading the messages
     * @param tlvObjectFactory the factory of {@link TlvObject} types
     * @param context the connection context that keeps the connection info about
     *            the connected peer (NFO server)
     */
    public CossMessageDeserializer(InputStream input, ITlvObjectFactory tlvObjectFactory, IConnectionContext context) {
        this.input = new CossInput(input);
        this.tlvReader = new TlvReader(this.input, tlvObjectFactory);
        this.connectionContext = context;
    }

    @Override
    public Packet readPacket() throws IOException {
        int protocol;

        try {
            // End of stream before the first header byte is a normal end and yields null; EOF
            // later in the packet propagates as EOFException.
            protocol = input.readUnsignedByte();
        } catch (EOFException e) {
            log.debug("End of stream");
            return null;
        }
        // prepare protocol header
        Packet packet = new Packet();
        packet.setProtocolVersion(protocol);
        // read header
        int nextRecordTypeId = this.readPacketHeader(packet);
        // read packet body
        this.readPacketBody(nextRecordTypeId, packet);
        // refresh connection context with the just received cookies
        connectionContext.refresh(packet.getMyCookie(), packet.getHisCookie(), packet.getProtocolVersion());
        log.debug("Received " + packet.getLength() + " bytes from NFO server");

        return packet;
    }

    /**
     * Reads the Coss packet header from the input stream into the provided
     * {@link Packet} object.
     * 
     * @param packet the target {@link Packet} object, that must be not null
     * @return the next record type id or 0 when the packet does not contain any
     *         records
     * @throws IOException
     */
    protected int readPacketHeader(Packet packet) throws IOException {
        // read header
        input.readByte(); // skip filler byte
        // The header is 14 bytes: protocol, filler, first record type, 4-byte length, two cookies
        // and the magic, in this order.
        int nextRecordTypeId = input.readUnsignedShort();
        packet.setLength(input.readUnsignedInt());
        // The first cookie on the wire is stored as his, while the serializer writes its own my
        // cookie first, so each side's view lines up.
        packet.setHisCookie(input.readUnsignedShort());
        packet.setMyCookie(input.readUnsignedShort());

        int magic = input.readUnsignedShort();

        if (log.isDebugEnabled()) {
            log.debug("Reading packet: len=" + packet.getLength() + ", protocolVersion=" + packet.getProtocolVersion()
                    + ", myCookie=" + packet.getMyCookie() + ", hisCookie=" + packet.getHisCookie());
        }
        // The magic is checked only after the full header is consumed and logged, so the log shows
        // the rejected header.
        if (magic != 50681) {
            throw new IOException("Unexpected magic: " + magic);
        }
        
        return nextRecordTypeId;
    }

    /**
     * @param nextRecordTypeId the initial Data Record type id
     * @throws IOException
     */
    protected void readPacketBody(int nextRecordTypeId, Packet packet) throws IOException {
        int nextTypeId = nextRecordTypeId;
        List<DataRecord> records = new ArrayList<>();
        
        // Each record header names the type of the next record; type 0 ends the chain, so 0 cannot
        // be a record type.
        while (nextTypeId != 0) {
            DataRecord rec = new DataRecord(nextTypeId);
            nextTypeId = this.readDataRecordHeader(rec);
            this.readDataRecordBody(rec);
            records.add(rec);
        }
        packet.setDataRecords(records);
    }

    /**
     * @param rec the Data Record for storing the read header fields
     * @return the next record type id or 0 when this is the last record
     * @throws IOException
     */
    protected int readDataRecordHeader(DataRecord rec) throws IOException {
        int nextRecordTypeId = input.readUnsignedShort();
        long totalLength = input.readUnsignedInt();
        // Below 6 the body length would be negative; 6 means an empty body, 26 means 20 bytes of
        // TLVs.
        if (totalLength < 6) {
            throw new IOException("Unexpected data record length: " + totalLength);
        }
        rec.setLength(totalLength - 6); // length in the header includes the 6-byte record header
        
        if (log.isDebugEnabled()) {
            log.debug("Reading data record: type=" + rec.getTypeId() + ", len=" + rec.getSize());
        }
        
        return nextRecordTypeId;
    }

    /**
     * Parses the messages from the Coss message body. The body is comprised of
     * Coss TLV objects, each of which contains a TLV object for storing the
     * parameters in the message.
     * 
     * @param rec
     *            the Data Record type
     * @throws IOException
     */
    protected void readDataRecordBody(DataRecord rec) throws IOException {
        try {
            rec.accept(tlvReader, rec.getLength());
        } catch (IOException e) {
            // IOExceptions keep their type (EOF, timeout); runtime failures from malformed TLVs
            // are wrapped so callers handle only IOException.
            throw e;
        } catch (Exception e) {
            // unexpected runtime error
            throw new IOException("Data record body read failure", e);
        }
    }
}

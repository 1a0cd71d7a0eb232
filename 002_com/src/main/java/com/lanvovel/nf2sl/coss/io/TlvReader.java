/*
 * Decodes TLV-encoded COSS input into TLV objects, acting as a visitor whose argument is the
 * payload length of the object being filled. readTlvObject is the entry point for one element.
 * Given the type id and the total size taken from a header, it builds a section object for flagged
 * ids or asks the factory for a typed object. It then dispatches to the matching visit method with
 * the size less the 6-byte header. Each implemented visit consumes its payload from the shared
 * ICossInput and stores the decoded value on the object, and sections recurse by reading nested
 * headers until their payload is used up. Types checked by validateTlvLength must have a payload
 * equal to the object's own length, while variable-size types only reject lengths beyond int
 * range.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.ITlvObjectFactory;
import com.lanvovel.nf2sl.coss.io.tlv.AppTagTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.IPv6FlowLabelTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.InetAddressTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.InetSocketAddressTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ListUInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.LogServerTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.MacAddrTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.MplsLabelTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.PasswordTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.SeverityTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.coss.io.tlv.UByteTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.UInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.VoidTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.WLItemGroupTlvObject;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.service.entity.MacAddress;
import com.lanvovel.nf2sl.service.exception.EncodingException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates TLV Objects with data read from COSS input.
 */
public class TlvReader implements ITlvObjectVisitor<Void, Long> {
    private final static Log log = LogFactory.getLog(TlvReader.class);

    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Shared sequential input: every visit reads from the current position, so after a visit the
     * stream sits at the next header or sibling value.
     */
    private final ICossInput input;
    /**
     * Supplies the typed object for every non-section type id in readTlvObject.
     */
    private final ITlvObjectFactory tlvObjectFactory;

    public TlvReader(ICossInput input, ITlvObjectFactory tlvObjectFactory) {
        this.input = input;
        this.tlvObjectFactory = tlvObjectFactory;
    }

    @Override
    public Void visitByte(ByteTlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue((byte) input.readByte());
        return null;
    }

    @Override
    public Void visitUByte(UByteTlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue(input.readUnsignedByte());
        return null;
    }

    @Override
    public Void visitInetAddress(InetAddressTlvObject tlv, Long length) throws IOException {
        // ICossInput takes an int length, so anything above Integer.MAX_VALUE is rejected first;
        // the (int) (long) cast unboxes the Long and then narrows it.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("inet address is too long: " + length);
        }

        InetAddress address = input.readInetAddressAsString((int) (long) length);
        tlv.setValue(address);
        return null;
    }

    @Override
    public Void visitInetSocketAddress(InetSocketAddressTlvObject tlv, Long length) throws IOException {
        if (length > Integer.MAX_VALUE) {
            throw new IOException("inet socket address is too long: " + length);
        }

        InetSocketAddress address = input.readInetSocketAddress((int) (long) length);
        tlv.setValue(address);
        return null;
    }

    @Override
    public Void visitLogServer(LogServerTlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        LogServerDto dto = new LogServerDto();
        // Layout read here is a one-byte server type, one pad byte, a two-byte address length, a
        // fixed 256-byte address field, a two-byte port and five four-byte ints, 282 bytes in all.
        int typeId = input.readUnsignedByte();
        dto.setServerType(typeId);
        // Pad byte after the server type, written as zero by TlvWriter and discarded here.
        input.readByte();

        int addrLen = input.readUnsignedShort();
        // The address must fit the fixed 256-byte field; the loop below then skips the unused
        // remainder, e.g. addrLen 9 skips 247 bytes, so the port is read at the same offset
        // whatever the address length.
        if (addrLen > 256) {
            throw new IOException("Unexpected address length: " + addrLen);
        }
        dto.setAddress(trimZeroTermination(input.readAscii(addrLen)));
        //C struct pre-allocated byte array
        for (int i = addrLen; i < 256; ++i) {
            input.readByte();
        }

        dto.setPort(input.readUnsignedShort());
        dto.setProtocol(input.readInt());
        dto.setKeepAliveIdleTime(input.readInt());
        dto.setKeepAliveProbesInterval(input.readInt());
        dto.setKeepAliveProbesNumber(input.readInt());
        // The wire holds flag bits, which are mapped back to a producer id; TlvWriter does the
        // reverse with getFlagsById.
        dto.setOutputProducer(LogServerOutputProducer.getIdByFlags(input.readInt()));
        tlv.setValue(dto);
        return null;
    }

    @Override
    public Void visitSeverity(SeverityTlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        int code = input.readInt();
        LogLevel sev = LogLevel.getByCode(code);
        // Codes that LogLevel does not know fail the whole read instead of storing null.
        if (sev == null) {
            throw new IOException("Unexpected severity code: " + code);
        }
        tlv.setValue(sev);
        return null;
    }

    @Override
    public Void visitInt32(Int32TlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue(input.readInt());
        return null;
    }

    @Override
    public Void visitInt64(Int64TlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue(input.readLong());
        return null;
    }

    @Override
    public Void visitInt16(Int16TlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue((short) input.readShort());
        return null;
    }

    @Override
    public Void visitUInt16(UInt16TlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        tlv.setValue(input.readUnsignedShort());
        return null;
    }

    @Override
    public Void visitString(StringTlvObject tlv, Long length) throws IOException {
        if (length > Integer.MAX_VALUE) {
            throw new IOException("string is too long: " + length);
        }

        final String str = input.readAscii((int) (long) length);
        // TlvWriter appends a NUL after strings, so trailing NULs are trimmed here, e.g. "abc\0\0"
        // becomes "abc".
        tlv.setValue(trimZeroTermination(str));
        return null;
    }

    @Override
    public Void visitPassword(PasswordTlvObject tlv, Long length) throws IOException {
        if (length > Integer.MAX_VALUE) {
            throw new IOException("password is too long: " + length);
        }

        final String str = input.readAscii((int) (long) length);
        // The trimmed text is stored in its encoded form, the same value TlvWriter later writes as
        // raw bytes.
        try {
            tlv.setValue(ASCIIUtils.encode(trimZeroTermination(str)));
        } catch (EncodingException e) {
            // Rethrown with only the invalid character and a fixed mask as its second argument, so
            // the password text read above is not passed on.
            throw new EncodingException(e.getInvalidChar(), "**********");
        }
        return null;
    }

    @Override
    public Void visitListUInt16(ListUInt16TlvObject tlv, Long length) throws IOException {
        // Each element is an unsigned 16-bit value, so the length must be even, e.g. length 6
        // yields three values and length 5 fails.
        if (length % 2 != 0) {
            throw new IOException(String.format("Unexpected TLV (%d) list size: %d", tlv.getTypeId(), length));
        }

        final long listLen = length / 2;
        if (listLen > Integer.MAX_VALUE) {
            throw new IOException("uint16 list is too long: " + length);
        }

        final List<Integer> list = new ArrayList<>();
        // Steps by two bytes per element, so the loop runs length / 2 times.
        for (int i = 0; i < length; i += 2) {
            list.add(input.readUnsignedShort());
        }

        tlv.setValue(list);
        return null;
    }

    @Override
    public Void visitByteArray(ByteArrayTlvObject tlv, Long length) throws IOException {
        if (length > Integer.MAX_VALUE) {
            throw new IOException("byte array is too long: " + length);
        }

        final byte[] buf = readBytes((int) (long) length);
        tlv.setValue(buf);
        return null;
    }

    @Override
    public Void visitMacAddress(MacAddrTlvObject tlv, Long length) throws Exception {
        validateTlvLength(tlv, length);
        // validateTlvLength has already made the length equal to the object's expected length, so
        // intValue cannot truncate here.
        final byte[] addr = new byte[length.intValue()];
        input.readFully(addr);
        tlv.setValue(new MacAddress(addr));
        return null;
    }

    @Override
    public Void visitAppTag(AppTagTlvObject tlv, Long length) throws Exception {
        throw new NotImplementedException("Application tag tlv reader is not implemented");
    }

    @Override
    public Void visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlv, Long data) throws Exception {
        throw new NotImplementedException("IPv6 flow label tlv reader is not implemented");
    }

    @Override
    public Void visitMplsLabel(MplsLabelTlvObject tlv, Long data) throws Exception {
        throw new NotImplementedException("MPLS label tlv reader is not implemented");
    }

    @Override
    public Void visitVoid(VoidTlvObject tlv, Long length) throws IOException {
        validateTlvLength(tlv, length);
        return null;
    }

    @Override
    public Void visitTlvSection(TlvSectionObject tlv, Long length) throws Exception {
        final List<TlvObject<?>> tlvList = new ArrayList<>();

        long size = 0;
        // len counts the payload bytes still unread in this section; each nested size includes its
        // own 6-byte header.
        long len = length;
        while (len > 0) {
            final int typeId = input.readUnsignedShort();
            size = input.readUnsignedInt();
            // A child claiming more bytes than remain in the section fails the read instead of
            // consuming the following sibling data.
            if (len < size) {
                throw new IOException(String.format("Wrong TLV section (%d) length: %d", tlv.getTypeId(), length));
            }

            // The parent's type id is passed so the factory can choose the child type within this
            // section.
            final TlvObject<?> nestedTlv = readTlvObject(tlv.getTypeId(), typeId, size);
            tlvList.add(nestedTlv);

            // Example: a 20-byte payload holding two children of size 10 (6 header plus 4 value)
            // leaves len at 10, then 0, ending the loop.
            len -= size;
        }

        tlv.setValue(tlvList);
        // Checked only after the children are stored on the section.
        validateTlvLength(tlv, length);
        return null;
    }

    @Override
    public Void visitWLItemGroup(WLItemGroupTlvObject tlv, Long data) throws Exception {
        throw new NotImplementedException("WatchList Item Group tlv reader is not implemented");
    }

    protected TlvObject<?> readTlvObject(int parentTypeId, int typeId, long size) throws Exception {
        // size counts the 6-byte header, so anything smaller cannot hold even an empty TLV.
        if (size < 6L) {
            throw new IOException(String.format("Wrong TLV (%d) size: %d", typeId, size));
        }
        TlvObject<?> tlv;
        // Section ids carry the 0x8000 flag; it is removed before building the section object, so
        // its stored type id is the plain one.
        if (TlvUtils.isSection(typeId)) {
            tlv = new TlvSectionObject(TlvUtils.removeSectionFlag(typeId));
        } else {
            tlv = tlvObjectFactory.newTlvObject(parentTypeId, typeId);
        }
        // size includes the 6-byte TLV header (type + length)
        tlv.accept(this, size - 6L);

        if (log.isDebugEnabled()) {
            log.debug(tlv);
        }

        return tlv;
    }

    private void validateTlvLength(TlvObject<?> tlvObj, long actualLength) throws IOException {
        // actualLength is the payload size without the header, compared with the length the object
        // itself reports.
        if (actualLength != tlvObj.getLength()) {
            throw new IOException(String.format("%s wrong TLV (%d) length: %d", tlvObj.getClass().getName(),
                    tlvObj.getTypeId(), actualLength));
        }
    }

    private byte[] readBytes(int length) throws IOException {
        // Both the buffer and the first chunk start at no more than 8192 bytes, so a large
        // declared length does not allocate the whole array before any data is read; the output
        // only grows as bytes arrive.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int remaining = length;
        while (remaining > 0) {
            final int n = Math.min(remaining, chunk.length);
            // The last chunk is shrunk so readFully asks for only the remaining bytes, e.g. length
            // 20000 reads 8192, 8192, then 3616; length 0 reads nothing and returns an empty
            // array.
            if (n < chunk.length) {
                chunk = new byte[n];
            }
            input.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private String trimZeroTermination(String str) {
        if (str != null) {
            // Scans from the end for the last non-NUL character and keeps everything up to it;
            // only trailing NULs go, an interior NUL stays, and null or all-NUL input yields "".
            for (int i = str.length(); i > 0; --i) {
                if (str.charAt(i - 1) != '\0') {
                    return str.substring(0, i);
                }
            }
        }

        return "";
    }

}

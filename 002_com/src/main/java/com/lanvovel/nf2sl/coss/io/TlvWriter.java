/*
 * Serialises TLV objects to an ICossOutput, acting as a visitor that receives the output as its
 * argument. Every visit method starts with a header, the type id as a short followed by the
 * object's size as an unsigned int, and then writes the value in the layout TlvReader decodes.
 * Section objects get a header whose type id carries the 0x8000 flag and then pass this same
 * writer to each child's accept, so nesting recurses. Watch-list item groups are written as a
 * section too, with the rows converted to TLV sections through DataRecordItemToTlv. Sizes in
 * headers come from the objects themselves and are not recomputed from what is written.
 */
package com.lanvovel.nf2sl.coss.io;

import com.lanvovel.nf2sl.coss.PceConfigurationException;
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
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordItem;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes TLV Objects.
 */
public class TlvWriter implements ITlvObjectVisitor<Void, ICossOutput> {
    private static final Log log = LogFactory.getLog(TlvWriter.class);

    @Override
    public Void visitByte(ByteTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeByte(tlv.getValue().byteValue());
        return null;
    }

    @Override
    public Void visitUByte(UByteTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeByte(tlv.getValue().intValue());
        return null;
    }

    @Override
    public Void visitInetAddress(InetAddressTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeInetAddress(tlv.getValue());
        return null;
    }

    @Override
    public Void visitInetSocketAddress(InetSocketAddressTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeInetSocketAddress(tlv.getValue());
        return null;
    }

    @Override
    public Void visitLogServer(LogServerTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        // Server type byte followed by one zero pad byte, which TlvReader skips.
        output.writeByte(tlv.getValue().getServerType());
        //pad field
        output.write(0);
        String address = tlv.getValue().getAddress();
        // An address longer than the 256-byte field is replaced by its resolved numeric form;
        // getByName may perform a name lookup and throws UnknownHostException, an IOException, if
        // that fails.
        if (address.length() > 256) {
            log.warn(address + " is too long, use IP");
            address = InetAddress.getByName(address).getHostAddress();
        }
        output.writeShort(address.length());
        output.writeAscii(address);
        //C struct pre-allocated byte array
        for (int i = address.length(); i < 256; ++i) {
            output.write(0);
        }
        output.writeShort(tlv.getValue().getPort());
        output.writeInt(tlv.getValue().getProtocol());
        output.writeInt(tlv.getValue().getKeepAliveIdleTime());
        output.writeInt(tlv.getValue().getKeepAliveProbesInterval());
        output.writeInt(tlv.getValue().getKeepAliveProbesNumber());
        // Producer id is mapped to flag bits on the wire; the reader maps them back with
        // getIdByFlags.
        output.writeInt(LogServerOutputProducer.getFlagsById(tlv.getValue().getOutputProducer()));
        return null;
    }

    @Override
    public Void visitSeverity(SeverityTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeInt(tlv.getValue().getCode());
        return null;
    }

    @Override
    public Void visitInt32(Int32TlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeInt(tlv.getValue());
        return null;
    }

    @Override
    public Void visitInt64(Int64TlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeLong(tlv.getValue());
        return null;
    }

    @Override
    public Void visitInt16(Int16TlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeShort(tlv.getValue().shortValue());
        return null;
    }

    @Override
    public Void visitUInt16(UInt16TlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeShort(tlv.getValue().intValue());
        return null;
    }

    @Override
    public Void visitString(StringTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.writeAscii(tlv.getValue());
        // NUL terminator after the text, which TlvReader trims off again.
        output.write(0);
        return null;
    }

    @Override
    public Void visitPassword(PasswordTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        // The value is already held as encoded bytes and is written as-is with a trailing NUL.
        output.write(tlv.getValue());
        output.write(0);
        return null;
    }

    @Override
    public Void visitListUInt16(ListUInt16TlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        for (Integer entity : tlv.getValue()) {
            output.writeShort(entity.intValue());
        }
        return null;
    }

    @Override
    public Void visitByteArray(ByteArrayTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.write(tlv.getValue());
        return null;
    }

    @Override
    public Void visitMacAddress(MacAddrTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.write(tlv.getValue().getAddress());
        return null;
    }

    @Override
    public Void visitAppTag(AppTagTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        // The first byte is the selector id and the rest hold the classifier id big-endian, e.g. a
        // length of 5 writes the selector, then classifier 0x01020304 as 01 02 03 04, with shifts
        // 24, 16, 8 and 0.
        byte[] arr = new byte[(int) tlv.getLength()];
        arr[0] = (byte) tlv.getValue().getSelectorId();
        long classifierId = tlv.getValue().getClassifierId();
        for (int i = 1; i < arr.length; ++i) {
            arr[i] = (byte) (classifierId >>> (((arr.length - i - 1) * 8)));
        }
        output.write(arr);
        return null;
    }

    @Override
    public Void visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        output.write(ByteUtils.intTo3ByteArray(tlv.getValue().getValue()));
        return null;
    }

    @Override
    public Void visitMplsLabel(MplsLabelTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        // Packs label, exp and S bits into one value before writing three bytes, e.g. label 16,
        // exp 0, S 1 gives (16 << 4) | 1 = 0x000101.
        output.write(ByteUtils.intTo3ByteArray(tlv.getValue().getLabelValue() << 4
                | tlv.getValue().getExpValue() << 1
                | tlv.getValue().getSValue()));
        return null;
    }

    @Override
    public Void visitVoid(VoidTlvObject tlv, ICossOutput output) throws IOException {
        writeTlvHeader(tlv, output);
        return null;
    }

    @Override
    public Void visitTlvSection(TlvSectionObject tlv, ICossOutput output) throws Exception {
        writeTlvSectionHeader(tlv, output);
        for (TlvObject<?> nestedTlv : tlv.getValue()) {
            if (log.isDebugEnabled()) {
                log.debug(nestedTlv);
            }
            nestedTlv.accept(this, output);
        }
        return null;
    }

    @Override
    public Void visitWLItemGroup(WLItemGroupTlvObject tlv, ICossOutput output) throws Exception {
        // The header uses the group's declared size before any row is converted, so the actual
        // byte count can only be checked afterwards.
        writeTlvSectionHeader(tlv.getTypeId(), tlv.getSize(), output);
        final List<TemplateField> fields = tlv.getTemplateFields();

        final DataRecordItemToTlv recordBuilder = DataRecordItemToTlv.getInstance();
        // One item is reused for every field; its field and value are overwritten before each
        // conversion.
        final DataRecordItem drItem = new DataRecordItem();

        // start with the 6-byte section header
        long size = 6L;
        recordBuilder.getValueExtractor().matchTypeAndLength(fields);

        for (DataRecordDto rec : (Collection<DataRecordDto>) tlv.getValue()) {
            // Each record needs exactly one value per template field; a mismatch throws after
            // earlier records have already reached the output.
            if (rec.getSize() != fields.size()) {
                throw new RuleModuleException("Template fields size and data record size are different");
            }

            final String[] recValues = rec.getStringValues();
            for (int i = 0; i < fields.size(); ++i) {
                final TemplateField f = fields.get(i);
                drItem.field = f;
                drItem.value = recValues[i];
                // Each value becomes its own TLV section, which is written at once and adds its
                // size to the running total.
                final TlvSectionObject recordItem = (TlvSectionObject) f.getField().getType().accept(recordBuilder, drItem);
                recordItem.accept(this, output);
                size += recordItem.getSize();
            }
        }

        // A size mismatch is only logged, since the header with the declared size has already been
        // written.
        if (size != tlv.getSize()) {
            log.error("WatchList Item Group TLV invalid size: expected " + tlv.getSize() + ", actual " + size);
        }

        return null;
    }

    protected void writeTlvSectionHeader(TlvSectionObject tlv, ICossOutput output) throws IOException {
        writeTlvSectionHeader(tlv.getTypeId(), tlv.getSize(), output);
    }

    protected void writeTlvSectionHeader(int tlvTypeId, long size, ICossOutput output) throws IOException {
        // Negative sizes are rejected because the size must be written as an unsigned int.
        if (size < 0) {
            throw new PceConfigurationException("TLV section size is not provided: " + size);
        }
        output.writeShort(TlvUtils.addSectionFlag(tlvTypeId));
        output.writeUnsignedInt(size);
    }

    protected void writeTlvHeader(TlvObject<?> tlv, ICossOutput output) throws IOException {
        // Plain header: the type id without the section flag and the total size including these 6
        // header bytes.
        output.writeShort(tlv.getTypeId());
        output.writeUnsignedInt(tlv.getSize());
    }

}

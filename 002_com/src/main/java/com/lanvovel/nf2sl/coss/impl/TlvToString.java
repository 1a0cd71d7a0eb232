/*
 * Turns a TLV object's value into display text, choosing the format by TLV class through the
 * visitor interface with an unused Void argument. getInstance hands out one shared instance, and
 * the private constructor prevents any other. Password values are always masked, nested sections
 * render recursively as bracketed lists, and void TLVs give an empty string.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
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
import com.lanvovel.nf2sl.data.dto.IPType;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.util.Arrays;
import java.util.Iterator;

class TlvToString implements ITlvObjectVisitor<String, Void> {
    /**
     * Shared by all callers since the visitor keeps no state.
     */
    private static final TlvToString instance = new TlvToString();

    private TlvToString() { }

    public static TlvToString getInstance() {
        return instance;
    }

    @Override
    public String visitByte(ByteTlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitUByte(UByteTlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitInetAddress(InetAddressTlvObject tlv, Void data) {
        // getHostAddress gives the literal address without a name lookup, e.g. 192.168.0.1.
        return tlv.getValue().getHostAddress();
    }

    @Override
    public String visitInetSocketAddress(InetSocketAddressTlvObject tlv, Void data) {
        return tlv.getValue().getAddress().getHostAddress() + ":" + tlv.getValue().getPort();
    }

    @Override
    public String visitLogServer(LogServerTlvObject tlv, Void data) {
        // Server type, protocol and output producer are stored as ids and mapped through getById
        // before formatting, giving text shaped like "TYPE: host:port (PROTOCOL, PRODUCER)".
        return String.format("%s: %s:%d (%s, %s)", LogServerType.getById(tlv.getValue().getServerType()),
                tlv.getValue().getAddress(), tlv.getValue().getPort(),
                IPType.getById(tlv.getValue().getProtocol()),
                LogServerOutputProducer.getById(tlv.getValue().getOutputProducer()));
    }

    @Override
    public String visitSeverity(SeverityTlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitInt32(Int32TlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitInt64(Int64TlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitInt16(Int16TlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitUInt16(UInt16TlvObject tlv, Void data) {
        return tlv.getValue().toString();
    }

    @Override
    public String visitString(StringTlvObject tlv, Void data) {
        return tlv.getValue();
    }

    @Override
    public String visitPassword(PasswordTlvObject tlv, Void data) {
        // A constant mask whatever the value, so neither content nor length of the password shows.
        return "**********";
    }

    @Override
    public String visitListUInt16(ListUInt16TlvObject tlv, Void data) {
        // Arrays.toString renders the list as, e.g., [1, 2, 3].
        return Arrays.toString(tlv.getValue().toArray());
    }

    @Override
    public String visitByteArray(ByteArrayTlvObject tlv, Void data) {
        return ByteUtils.toString(tlv.getValue());
    }

    @Override
    public String visitMacAddress(MacAddrTlvObject tlv, Void data) throws Exception {
        return tlv.getValue().toString();
    }

    @Override
    public String visitAppTag(AppTagTlvObject tlv, Void data) throws Exception {
        return tlv.getValue().toString();
    }

    @Override
    public String visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlv, Void data) throws Exception {
        return tlv.getValue().toString();
    }

    @Override
    public String visitMplsLabel(MplsLabelTlvObject tlv, Void data) throws Exception {
        return tlv.getValue().toString();
    }

    @Override
    public String visitVoid(VoidTlvObject tlv, Void data) {
        // A void TLV carries no value, so it renders as nothing.
        return "";
    }

    /**
     * Formats each child with this same visitor and joins the results with ", " inside brackets;
     * an empty section gives "[]". Example: children Int32 1 and String x give "[1, x]", and
     * String.valueOf turns a null child result into "null".
     */
    @Override
    public String visitTlvSection(TlvSectionObject tlv, Void data) throws Exception {
        int iMax = tlv.getValue().size() - 1;

        if (iMax == -1) {
            return "[]";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');

        // The loop leaves only through the return when i reaches iMax, which keeps a separator
        // from trailing the last child.
        for (int i = 0; ; i++) {
            b.append(String.valueOf(tlv.getValue().get(i).accept(this, null)));

            if (i == iMax) {
                return b.append(']').toString();
            }

            b.append(", ");
        }
    }

    /**
     * Each data record becomes its own bracketed group, each value followed by a comma and no
     * separator between groups. For records (a) and (b, c) the result is "[[a,][b,c,]]"; with no
     * records it is "[]".
     */
    @Override
    public String visitWLItemGroup(WLItemGroupTlvObject tlv, Void data) throws Exception {
        StringBuilder b = new StringBuilder();
        b.append('[');

        for(DataRecordDto dr : tlv.getValue()) {
            b.append('[');

            for (final Iterator iterator = dr.iterator(); iterator.hasNext();) {
                final String v = (String)iterator.next();

                b.append(v);
                b.append(',');
            }
            b.append(']');
        }

        b.append(']');

        return b.toString();
    }
}

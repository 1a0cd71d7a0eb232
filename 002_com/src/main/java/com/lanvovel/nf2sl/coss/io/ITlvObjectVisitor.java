/*
 * Declares a visitor over the TLV object classes, with one visit method per concrete class. Each
 * method receives the object and a context value of type D, and returns R. An implementation
 * therefore defines one behaviour for every TLV kind at once, so adding a TLV class means adding a
 * method here and in every implementation. Every method may throw Exception, so callers must
 * handle checked failures.
 */
package com.lanvovel.nf2sl.coss.io;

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

public interface ITlvObjectVisitor<R, D> {
    /**
     * Signed and unsigned single-byte TLVs get separate methods, so an implementation can treat
     * the same byte differently for each. Int16 and UInt16 are split the same way.
     */
    R visitByte(ByteTlvObject tlvObject, D data) throws Exception;
    R visitUByte(UByteTlvObject tlvObject, D data) throws Exception;
    R visitInetAddress(InetAddressTlvObject tlvObject, D data) throws Exception;
    R visitInetSocketAddress(InetSocketAddressTlvObject tlvObject, D data) throws Exception;
    R visitLogServer(LogServerTlvObject tlvObject, D data) throws Exception;
    R visitSeverity(SeverityTlvObject tlvObject, D data) throws Exception;
    R visitInt32(Int32TlvObject tlvObject, D data) throws Exception;
    R visitInt64(Int64TlvObject tlvObject, D data) throws Exception;
    R visitInt16(Int16TlvObject tlvObject, D data) throws Exception;
    R visitUInt16(UInt16TlvObject tlvObject, D data) throws Exception;
    R visitString(StringTlvObject tlvObject, D data) throws Exception;
    R visitPassword(PasswordTlvObject tlvObject, D data) throws Exception;
    R visitListUInt16(ListUInt16TlvObject tlvObject, D data) throws Exception;
    R visitByteArray(ByteArrayTlvObject tlvObject, D data) throws Exception;
    R visitMacAddress(MacAddrTlvObject tlvObject, D data) throws Exception;
    R visitAppTag(AppTagTlvObject tlvObject, D data) throws Exception;
    R visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlvObject, D data) throws Exception;
    R visitMplsLabel(MplsLabelTlvObject tlvObject, D data) throws Exception;
    R visitVoid(VoidTlvObject tlvObject, D data) throws Exception;
    /**
     * A TlvSectionObject groups other TLV objects, as DataRecordItemToTlv.toSection shows with
     * three children, so an implementation that covers sections must handle the nested objects
     * itself.
     */
    R visitTlvSection(TlvSectionObject tlvObject, D data) throws Exception;
    R visitWLItemGroup(WLItemGroupTlvObject tlvObject, D data) throws Exception;
}

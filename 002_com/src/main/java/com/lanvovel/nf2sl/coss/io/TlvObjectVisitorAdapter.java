/*
 * Base visitor in which every visit method throws UnsupportedOperationException. A subclass
 * overrides only the TLV types it handles, and any other type passed to it through accept fails at
 * runtime instead of being ignored. R is the result each visit returns and D is the extra argument
 * passed through unchanged.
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

/**
 * Visitor for processing tlv objects with specific type
 */
public abstract class TlvObjectVisitorAdapter<R, D> implements ITlvObjectVisitor<R, D> {

    /**
     * This is the default for every type that is not overridden: the call fails instead of
     * returning null, so unhandled TLV types show up at once.
     */
    public R visitByte(ByteTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitUByte(UByteTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitInetAddress(InetAddressTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitInetSocketAddress(InetSocketAddressTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitLogServer(LogServerTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitSeverity(SeverityTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitInt32(Int32TlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitInt64(Int64TlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitInt16(Int16TlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitUInt16(UInt16TlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitString(StringTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method declares Exception, so an override may throw checked exceptions. The methods
     * without a throws clause do not allow their overrides to throw any checked exception.
     */
    public R visitPassword(PasswordTlvObject tlv, D data) throws Exception{
        throw new UnsupportedOperationException();
    }

    public R visitListUInt16(ListUInt16TlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitByteArray(ByteArrayTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method also declares Exception for its overrides, as do visitAppTag,
     * visitIPv6FlowLabel, visitMplsLabel and visitWLItemGroup.
     */
    public R visitMacAddress(MacAddrTlvObject tlv, D data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public R visitAppTag(AppTagTlvObject tlv, D data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public R visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlv, D data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public R visitMplsLabel(MplsLabelTlvObject tlv, D data) throws Exception {
        throw new UnsupportedOperationException();
    }

    public R visitVoid(VoidTlvObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    /**
     * A visitor that needs section objects must override this method as well; the base version
     * throws the same way for sections as for single values.
     */
    public R visitTlvSection(TlvSectionObject tlv, D data) {
        throw new UnsupportedOperationException();
    }

    public R visitWLItemGroup(WLItemGroupTlvObject tlv, D data) throws Exception {
        throw new UnsupportedOperationException();
    }
}

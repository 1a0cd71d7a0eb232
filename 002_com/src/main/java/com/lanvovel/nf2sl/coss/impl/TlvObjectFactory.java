/*
 * Builds typed TLV objects from per-record metadata loaded from XML resources, and can fill them
 * from text. Spring calls afterPropertiesSet, which runs invalidate. That step reads the
 * configuration resource into configMetaInfo and each extra resource into recordMap, keyed by the
 * record type id each resource declares, then collects the static entries. newTlvObject looks a
 * TLV id up in its record's map first and in configMetaInfo second, and picks the concrete TLV
 * class from the metadata type. The string overload then passes the text to the inner
 * TlvObjectValueSetter visitor, which parses it for that class.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.ITlvObjectFactory;
import com.lanvovel.nf2sl.coss.TlvObjectMetaInfo;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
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
import com.lanvovel.nf2sl.coss.metainfo.IRecordMetaInfoReader;
import com.lanvovel.nf2sl.coss.metainfo.XmlRecordMetaInfoReader;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.entity.IPv6FlowLabel;
import com.lanvovel.nf2sl.service.entity.MacAddress;
import com.lanvovel.nf2sl.service.entity.MplsLabel;
import com.lanvovel.nf2sl.service.exception.EncodingException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

public class TlvObjectFactory implements ITlvObjectFactory, InitializingBean {
    private static final Log log = LogFactory.getLog(TlvObjectFactory.class);

    //recordId -> (tlvId -> metaInfo)
    private Map<Integer, Map<Integer, TlvObjectMetaInfo>> recordMap = new HashMap<>();

    /**
     * Map read from configMetaInfoLocation; it is the same instance held in recordMap under that
     * resource's record type id, so it is both the fallback for every record type and the entry
     * map of its own type. It is null until invalidate runs, so lookups that reach it before then
     * throw NullPointerException.
     */
    private Map<Integer, TlvObjectMetaInfo> configMetaInfo;
    /**
     * Values of configMetaInfo whose isStatic() is true, in that map's iteration order; a new list
     * is built on each invalidate.
     */
    private Collection<TlvObjectMetaInfo> staticConfigMetaInfo;
    private Resource configMetaInfoLocation;
    private List<Resource> metaInfoLocations;

    /**
     * One stateless parser shared by every string-based creation; as an inner class it logs
     * through the factory's log.
     */
    private TlvObjectValueSetter objectValueSetter = new TlvObjectValueSetter();

    /**
     * Spring refuses to build the bean without this resource; invalidate reads it first and its
     * entries become configMetaInfo.
     */
    @Required
    public void setConfigMetaInfoLocation(Resource configMetaInfoLocation) {
        this.configMetaInfoLocation = configMetaInfoLocation;
    }

    /**
     * Also marked required, though invalidate skips the loop when the list is null; each resource
     * merges into recordMap under its own record type id, so two resources with the same id share
     * one map and later ones overwrite equal TLV ids.
     */
    @Required
    public void setMetaInfoLocations(List<Resource> configLocations) {
        this.metaInfoLocations = configLocations;
    }
    /**
     * Resolves metadata in two steps: the record-specific map, then configMetaInfo by TLV id
     * alone. If neither knows the id, a warning is logged and a ByteArrayTlvObject is returned, so
     * the result is never null. Example: record 3 absent from recordMap and TLV 7 listed in
     * configMetaInfo as UINT16 give a UInt16TlvObject with id 7.
     */
    @Override
    public TlvObject<?> newTlvObject(int recordTypeId, int tlvTypeId) {
        TlvObject<?> tlvObject;

        Map<Integer, TlvObjectMetaInfo> tlvObjMap = recordMap.get(recordTypeId);
        TlvObjectMetaInfo metaInfo = null;

        if(tlvObjMap != null) {
            metaInfo = tlvObjMap.get(tlvTypeId);
        }

        if(metaInfo == null) {
            metaInfo = configMetaInfo.get(tlvTypeId);

            if(metaInfo == null) {
                log.warn("Unexpected TLV type: " + tlvTypeId);
                return new ByteArrayTlvObject(tlvTypeId);
            }
        }

        switch(metaInfo.getType()) {
            case BYTE:
                tlvObject = new ByteTlvObject(tlvTypeId);
                break;
            case UBYTE:
                tlvObject = new UByteTlvObject(tlvTypeId);
                break;
            case INT16:
                tlvObject = new Int16TlvObject(tlvTypeId);
                break;
            case UINT16:
                tlvObject = new UInt16TlvObject(tlvTypeId);
                break;
            case INT32:
                tlvObject = new Int32TlvObject(tlvTypeId);
                break;
            case INT64:
                tlvObject = new Int64TlvObject(tlvTypeId);
                break;
            case SEVERITY:
                tlvObject = new SeverityTlvObject(tlvTypeId);
                break;
            // IPv4 and IPv6 metadata both yield InetAddressTlvObject, so the class alone does not
            // tell the family.
            case IPV4:
            case IPV6:
                tlvObject = new InetAddressTlvObject(tlvTypeId);
                break;
            case ADDRESS_V4:
            case ADDRESS_V6:
                tlvObject = new InetSocketAddressTlvObject(tlvTypeId);
                break;
            case LOG_SERVER:
                tlvObject = new LogServerTlvObject(tlvTypeId);
                break;
            case LIST_UINT16:
                tlvObject = new ListUInt16TlvObject(tlvTypeId);
                break;
            case BYTE_ARRAY:
                tlvObject = new ByteArrayTlvObject(tlvTypeId);
                break;
            case MAC_ADDR:
                tlvObject = new MacAddrTlvObject(tlvTypeId);
                break;
            case APP_TAG:
                tlvObject = new AppTagTlvObject(tlvTypeId);
                break;
            case IPV6_FLOW_LABEL:
                tlvObject = new IPv6FlowLabelTlvObject(tlvTypeId);
                break;
            case MPLS_LABEL:
                tlvObject = new MplsLabelTlvObject(tlvTypeId);
                break;
            // FIELD_FMT metadata is held as a plain unsigned 16-bit value.
            case FIELD_FMT:
                tlvObject = new UInt16TlvObject(tlvTypeId);
                break;
            case VOID:
                tlvObject = new VoidTlvObject(tlvTypeId);
                break;
            case PASSWORD:
                tlvObject = new PasswordTlvObject(tlvTypeId);
                break;
            // Any type without its own case above becomes a StringTlvObject.
            default:
                tlvObject = new StringTlvObject(tlvTypeId);
        }

        return tlvObject;
    }

    /**
     * Returns null for null or empty text and for any exception during creation or parsing, which
     * is only logged. Example: a BYTE TLV given "300" makes Byte.valueOf throw
     * NumberFormatException, so the result is null. A VOID TLV always gives null here, because
     * empty text is rejected first and non-empty text makes visitVoid throw.
     */
    @Override
    public TlvObject<?> newTlvObject(int recordTypeId, int tlvTypeId, String value) {
        if(StringUtils.isEmpty(value)) {
            return null;
        }

        try {
            TlvObject<?> obj = newTlvObject(recordTypeId, tlvTypeId);
            obj.accept(this.objectValueSetter, value);
            return obj;
        } catch(Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Replaces the record's whole map rather than merging; configMetaInfo keeps the map it was
     * given even if its entry here is replaced.
     */
    public void addTlvMetaInfo(int recordTypeId, Map<Integer, TlvObjectMetaInfo> tlvMap) {
        recordMap.put(recordTypeId, tlvMap);
    }

    /**
     * Read-only view over the live map, so entries merged by a later invalidate show up in it as
     * long as the configuration resource keeps the same record type id.
     */
    @Override
    public Map<Integer, TlvObjectMetaInfo> getConfigurationMetaInfos() {
        return Collections.unmodifiableMap(configMetaInfo);
    }

    @Override
    public TlvObjectMetaInfo getConfigurationMetaInfo(int typeId) {
        return configMetaInfo.get(typeId);
    }

    /**
     * invalidate assigns a new list, so a view taken earlier keeps showing the old entries.
     */
    @Override
    public Collection<TlvObjectMetaInfo> getStaticConfigurationMetaInfos() {
        return Collections.unmodifiableCollection(staticConfigMetaInfo);
    }

    /**
     * recordMap is never cleared, so repeated calls merge into the existing maps: an id removed
     * from a resource stays, and each re-read id logs a duplicate warning. The static scan runs
     * after all resources are read, so static entries from an extra resource sharing the
     * configuration's record type id are included.
     */
    @Override
    public void invalidate() throws IOException {
        configMetaInfo = readTlvObjectMetaInfo(configMetaInfoLocation);

        if(metaInfoLocations != null) {
            for (Resource r : metaInfoLocations) {
                readTlvObjectMetaInfo(r);
            }
        }

        staticConfigMetaInfo = new ArrayList<>();

        for(Map.Entry<Integer, TlvObjectMetaInfo> entry : configMetaInfo.entrySet()) {
            TlvObjectMetaInfo meta = entry.getValue();

            if(meta != null && meta.isStatic()) {
                staticConfigMetaInfo.add(meta);
            }
        }
    }

    /**
     * Loads all metadata as soon as Spring has set every property, before the bean is handed out.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        invalidate();
    }

    /**
     * The record type id must come first in the resource, followed by TLV metadata entries until
     * the reader returns null. Entries go into the record's existing map if there is one,
     * otherwise into a new LinkedHashMap that keeps file order; the map returned is the one held
     * in recordMap. With two entries for id 5, only the second remains.
     */
    protected Map<Integer, TlvObjectMetaInfo> readTlvObjectMetaInfo(Resource location) throws IOException {
        try (InputStream in = location.getInputStream()) {
            IRecordMetaInfoReader reader = new XmlRecordMetaInfoReader(in);

            int typeId = reader.readTypeId();

            Map<Integer, TlvObjectMetaInfo> tlvObjMap = recordMap.get(typeId);

            if(tlvObjMap == null) {
                tlvObjMap = new LinkedHashMap<>();
                addTlvMetaInfo(typeId, tlvObjMap);
            }

            TlvObjectMetaInfo metaInfo;

            while((metaInfo = reader.getNextRecordMetadata()) != null) {
                TlvObjectMetaInfo oldValue = tlvObjMap.put(metaInfo.getId(), metaInfo);

                if(oldValue != null) {
                    log.warn("Duplicate record, use last one: " + metaInfo.getId());
                }
            }

            return tlvObjMap;
        }
    }

    /**
     * Parses text into the value type of each TLV class and returns nothing. Errors either reach
     * newTlvObject, which turns them into null, or are logged here, leaving setValue uncalled.
     */
    private class TlvObjectValueSetter implements ITlvObjectVisitor<Void, String> {
        @Override
        public Void visitByte(ByteTlvObject tlv, String data) {
            tlv.setValue(Byte.valueOf(data));
            return null;
        }

        @Override
        public Void visitUByte(UByteTlvObject tlv, String data) {
            // Integer is used because unsigned values above 127 do not fit a Byte; Integer.valueOf
            // rejects only non-numeric or out-of-int text.
            tlv.setValue(Integer.valueOf(data));
            return null;
        }

        @Override
        public Void visitInetAddress(InetAddressTlvObject tlv, String data) {
            // Address errors are logged and swallowed, so the caller gets the TLV back with no
            // value set rather than null.
            try {
                tlv.setValue(InetAddressUtils.decodeAddress(data));
            } catch (Exception e) {
                log.warn("Wrong address format", e);
            }
            return null;
        }

        @Override
        public Void visitInetSocketAddress(InetSocketAddressTlvObject tlv, String data) {
            // Text input is not supported for this type; the exception makes newTlvObject return
            // null.
            throw new UnsupportedOperationException();
        }

        @Override
        public Void visitLogServer(LogServerTlvObject tlv, String data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void visitSeverity(SeverityTlvObject tlv, String data) {
            // Whatever LogLevel.valueOf throws for unknown text reaches newTlvObject and becomes
            // null.
            tlv.setValue(LogLevel.valueOf(data));
            return null;
        }

        @Override
        public Void visitInt32(Int32TlvObject tlv, String data) {
            tlv.setValue(Integer.valueOf(data));
            return null;
        }

        @Override
        public Void visitInt64(Int64TlvObject tlv, String data) {
            tlv.setValue(Long.valueOf(data));
            return null;
        }

        @Override
        public Void visitInt16(Int16TlvObject tlv, String data) {
            tlv.setValue(Short.valueOf(data));
            return null;
        }

        @Override
        public Void visitUInt16(UInt16TlvObject tlv, String data) {
            // Integer again, since unsigned 16-bit values up to 65535 exceed a Short.
            tlv.setValue(Integer.valueOf(data));
            return null;
        }

        @Override
        public Void visitString(StringTlvObject tlv, String data) {
            tlv.setValue(data);
            return null;
        }

        @Override
        public Void visitPassword(PasswordTlvObject tlv, String data) {
            try {
                tlv.setValue(ASCIIUtils.encode(data));
                return null;
            } catch(EncodingException e) {
                // The exception is rebuilt with asterisks in place of the text, keeping only the
                // invalid character, so the password is not carried into the error log.
                throw new EncodingException(e.getInvalidChar(), "**********");
            }
        }

        @Override
        public Void visitListUInt16(ListUInt16TlvObject tlv, String data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void visitByteArray(ByteArrayTlvObject tlv, String data) {
            try {
                // Decoding errors are logged and the value stays unset, as in visitInetAddress.
                tlv.setValue(ByteUtils.stringToByteArray(data));
            } catch (DecoderException e) {
                log.warn("Wrong data format", e);
            }
            return null;
        }

        @Override
        public Void visitMacAddress(MacAddrTlvObject tlv, String data) throws Exception {
            tlv.setValue(MacAddress.valueOf(data));
            return null;
        }

        @Override
        public Void visitAppTag(AppTagTlvObject tlv, String data) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void visitIPv6FlowLabel(IPv6FlowLabelTlvObject tlv, String data) throws Exception {
            tlv.setValue(IPv6FlowLabel.valueOf(data));
            return null;
        }

        @Override
        public Void visitMplsLabel(MplsLabelTlvObject tlv, String data) throws Exception {
            tlv.setValue(MplsLabel.valueOf(data));
            return null;
        }

        @Override
        public Void visitVoid(VoidTlvObject tlv, String data) {
            // Only empty text fits a void TLV, and newTlvObject never passes empty text, so a call
            // from there always throws.
            if(StringUtils.isNotEmpty(data)) {
                throw new UnsupportedOperationException();
            }
            tlv.setValue(null);
            return null;
        }

        @Override
        public Void visitTlvSection(TlvSectionObject tlv, String data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Void visitWLItemGroup(WLItemGroupTlvObject tlv, String data) throws Exception {
            throw new UnsupportedOperationException();
        }
    }
}

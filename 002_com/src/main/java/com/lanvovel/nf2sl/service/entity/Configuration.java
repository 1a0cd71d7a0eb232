/*
 * Holds the server's settings as a mutable bean: listener ports, log server targets, thread and
 * queue counts, tracing, and several packed flag sets. Most boolean options are not stored as
 * fields but as bits: in the int defaultConverterFlags, in chosen bytes of the slHdrFormatFlags
 * array, and in two int JSON masks that travel together as one long. Each boolean getter and
 * setter reads or flips one mask through the private bit helpers, so the named accessors and the
 * raw flag accessors see the same state. The constructor fills defaults, toString renders the
 * settings as labelled lines, and clone copies the arrays and lists so a copy can be edited on its
 * own.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerOutputProducer;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.ServerTraceLevel;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.ConfigConst;
import com.lanvovel.nf2sl.service.impl.ServerConfigProperty;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Configuration implements Cloneable {

    /**
     * Listener ports; the default built in the constructor is a fixed-size list, so adding a port
     * means setting a new list.
     */
    private List<NetflowPort> netflowPorts;
    private List<SvrEnvVariable> environmentVariables;
    private String serverName;
    /**
     * Source ID bytes; the setter replaces null with a copy of the default, so this stays non-null
     * through the setter.
     */
    private byte[] nfSrcId;
    private int statLogInterval;
    private byte tracingLevel;
    /**
     * Off by default, unlike keepAliveSrvRestartEnabled below, which starts as true.
     */
    private boolean keepTracingLevelAfterSvrRestart = false;
    private int wtCount;
    private int ktCount;
    private int otCount;
    private int maxQosSize;
    /**
     * Bit set read by the converter and sFlow accessors: 0x01 enabled, 0x02 show options, 0x04
     * sample records, 0x08 counter records, 0x10 header info.
     */
    private int defaultConverterFlags;
    /**
     * Syslog option bytes; byte 3 holds the original-flow options, byte 7 the ...Cron options and
     * byte 11 the checksum bit, so the array needs at least 12 entries.
     */
    private byte[] slHdrFormatFlags;
    /**
     * Original-flow JSON mask: 0x02 NFO timestamp, 0x04 NFO ID, 0x08 exporter timestamp, 0x20
     * exporter ID, 0x40 NFO host name.
     */
    private int jsonOriginFlowFormatFlags;
    /**
     * Cron JSON mask, using the same bit positions as the original-flow mask for timestamp (0x02),
     * ID (0x04) and host name (0x40).
     */
    private int jsonCronFormatFlags;
    private List<LogServerDto> logServers;
    private boolean keepAliveSrvRestartEnabled = true;

    public Configuration() {
        // put default values
        this.netflowPorts = Collections.singletonList(new NetflowPort(9995));
        this.serverName = "NFI_SERVER";
        this.wtCount = ServerConfigProperty.WT_COUNT.getDefaultValue();
        this.ktCount = ServerConfigProperty.KT_COUNT.getDefaultValue();
        this.otCount = ServerConfigProperty.OT_COUNT.getDefaultValue();
        this.maxQosSize = ServerConfigProperty.MAX_QOS_QSIZE.getDefaultValue();
        // The default arrays are cloned because setSlHdrFlag writes into the array in place;
        // without the copy, flipping a bit here would change the shared ConfigConst defaults for
        // every instance.
        this.nfSrcId = ConfigConst.NF_SRC_ID_DEFAULT.clone();
        // Ten, in seconds, the unit toString labels this interval with.
        this.statLogInterval = 10;
        this.tracingLevel = 0;
        this.defaultConverterFlags = 0;
        this.slHdrFormatFlags = ConfigConst.SL_HDR_FORMAT_FLAGS_DEFAULT.clone();
        // 34 is 0x22, which turns on isAddJsonOriginalFlowExpId (0x20) and
        // isAddJsonOriginalFlowNfoTimestamp (0x02).
        this.jsonOriginFlowFormatFlags = 34; // "<00100010>"
        // 66 is 0x42, which turns on isAddJsonCronNfoHostName (0x40) and isAddJsonCronNfoTimestamp
        // (0x02).
        this.jsonCronFormatFlags = 66; // "<01000010>"
        this.logServers = new ArrayList<>();
        // emptyList is immutable, so adding a variable means setting a new list first.
        this.environmentVariables = Collections.emptyList();
    }

    public List<LogServerDto> getLogServers() {
        return logServers;
    }

    public void setLogServers(List<LogServerDto> logServers) {
        this.logServers = logServers;
    }

    public boolean isKeepAliveSrvRestartEnabled() {
        return keepAliveSrvRestartEnabled;
    }

    public void setKeepAliveSrvRestartEnabled(boolean keepAliveSrvRestartEnabled) {
        this.keepAliveSrvRestartEnabled = keepAliveSrvRestartEnabled;
    }

    public List<SvrEnvVariable> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(List<SvrEnvVariable> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public List<NetflowPort> getNetflowPorts() {
        return netflowPorts;
    }

    public void setNetflowPorts(List<NetflowPort> netflowPorts) {
        this.netflowPorts = netflowPorts;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Returns the live array, not a copy, so writing into it changes what every syslog is/set
     * accessor below reports.
     */
    public byte[] getSyslogHdrFormatFlags() {
        return this.slHdrFormatFlags;
    }

    /**
     * Null restores a fresh default copy; a non-null array must match the default length or
     * IllegalArgumentException is thrown, and an accepted array is kept by reference, so later
     * edits by the caller show up here.
     */
    public void setSyslogHdrFormatFlags(byte[] syslogHdrFormatFlags) {
        if (syslogHdrFormatFlags == null) {
            this.slHdrFormatFlags = ConfigConst.SL_HDR_FORMAT_FLAGS_DEFAULT.clone();
        } else if (syslogHdrFormatFlags.length != ConfigConst.SL_HDR_FORMAT_FLAGS_DEFAULT.length) {
            throw new IllegalArgumentException("Wrong syslog header format flags length: " + syslogHdrFormatFlags.length);
        } else {
            this.slHdrFormatFlags = syslogHdrFormatFlags;
        }
    }

    /**
     * Packs the two JSON masks into one long, original-flow in the upper 32 bits and Cron in the
     * lower; with the defaults, (34 << 32) | 66 gives 0x0000002200000042.
     */
    public long getJsonFormatFlags() {
        return ((long) jsonOriginFlowFormatFlags << 32) | jsonCronFormatFlags;
    }

    /**
     * Inverse of getJsonFormatFlags: the unsigned shift takes the upper half and the int cast
     * keeps the lower 32 bits, so 0x0000002200000042 yields 34 and 66.
     */
    public void setJsonFormatFlags(long flags) {
        this.jsonOriginFlowFormatFlags = (int)(flags >>> 32);
        this.jsonCronFormatFlags = (int)flags;
    }

    public byte[] getNfSrcId() {
        return nfSrcId;
    }

    /**
     * Null falls back to a copy of the default; any other array is stored as given, with no length
     * check.
     */
    public void setNfSrcId(byte[] value) {
        this.nfSrcId = (value == null? ConfigConst.NF_SRC_ID_DEFAULT.clone() : value);
    }

    public int getStatLogInterval() {
        return statLogInterval;
    }

    public void setStatLogInterval(int statLogInterval) {
        this.statLogInterval = statLogInterval;
    }

    public byte getTracingLevel() {
        return tracingLevel;
    }

    public void setTracingLevel(byte tracingLevel) {
        this.tracingLevel = tracingLevel;
    }

    public int getWtCount() {
        return wtCount;
    }

    public void setWtCount(int wtCount) {
        this.wtCount = wtCount;
    }

    public int getKtCount() {
        return ktCount;
    }

    public void setKtCount(int ktCount) {
        this.ktCount = ktCount;
    }

    public int getOtCount() {
        return otCount;
    }

    public void setOtCount(int otCount) {
        this.otCount = otCount;
    }

    public int getMaxQosSize() {
        return maxQosSize;
    }

    public void setMaxQosSize(int maxQosSize) {
        this.maxQosSize = maxQosSize;
    }

    public boolean isKeepTracingLevelAfterSvrRestart() {
        return keepTracingLevelAfterSvrRestart;
    }

    public void setKeepTracingLevelAfterSvrRestart(boolean keepTracingLevelAfterSvrRestart) {
        this.keepTracingLevelAfterSvrRestart = keepTracingLevelAfterSvrRestart;
    }

    public int getDefaultConverterFlags() {
        return defaultConverterFlags;
    }

    public void setDefaultConverterFlags(int defaultConverterFlags) {
        this.defaultConverterFlags = defaultConverterFlags;
    }

    /**
     * Bit 0x01 of defaultConverterFlags; the accessor pairs below use 0x02 to 0x10 the same way,
     * and each setter stores the value setBitFlag returns.
     */
    public boolean isDefaultConverterEnabled() {
        return getBitFlag(defaultConverterFlags, 0x01);
    }

    public void setDefaultConverterEnabled(boolean value) {
        this.defaultConverterFlags = setBitFlag(defaultConverterFlags, 0x01, value);
    }

    public boolean isDefaultConverterShowOptions() {
        return getBitFlag(defaultConverterFlags, 0x02);
    }

    public void setDefaultConverterShowOptions(boolean value) {
        this.defaultConverterFlags = setBitFlag(defaultConverterFlags, 0x02, value);
    }

    public boolean isSflowSampleRecordsEnabled() {
        return getBitFlag(defaultConverterFlags, 0x04);
    }

    public void setSflowSampleRecordsEnabled(boolean value) {
        this.defaultConverterFlags = setBitFlag(defaultConverterFlags, 0x04, value);
    }

    public boolean isSflowCounterRecordsEnabled() {
        return getBitFlag(defaultConverterFlags, 0x08);
    }

    public void setSflowCounterRecordsEnabled(boolean value) {
        this.defaultConverterFlags = setBitFlag(defaultConverterFlags, 0x08, value);
    }

    public boolean isSflowIncludeHeaderInfo() {
        return getBitFlag(defaultConverterFlags, 0x10);
    }

    public void setSflowIncludeHeaderInfo(boolean value) {
        this.defaultConverterFlags = setBitFlag(defaultConverterFlags, 0x10, value);
    }

    public boolean isAddPri() {
        return getSLHdrFlag(3, 0x01);
    }

    /**
     * Priority is written to both byte 3 and byte 7, yet isAddPri reads only byte 3, so a raw
     * array whose two bits differ reports byte 3's value.
     */
    public void setAddPri(boolean addPri) {
        setSlHdrFlag(3, 0x01, addPri);
        setSlHdrFlag(7, 0x01, addPri);
    }

    public boolean isAddNfcIdToHeader() {
        return getSLHdrFlag(3, 0x04);
    }

    public void setAddNfcIdToHeader(boolean addNfcIdToHeader) {
        setSlHdrFlag(3, 0x04, addNfcIdToHeader);
    }

    public boolean isAddNfcTimestampToHeader() {
        return getSLHdrFlag(3, 0x02);
    }

    public void setAddNfcTimestampToHeader(boolean addNfcTimestampToHeader) {
        setSlHdrFlag(3, 0x02, addNfcTimestampToHeader);
    }

    public boolean isAddNfcHostNameToHeader() {
        // Host name has separate header (0x40) and body key-value (0x80) bits in byte 3, so both
        // can be on at once.
        return getSLHdrFlag(3, 0x40);
    }

    public void setAddNfcHostNameToHeader(boolean addNfcHostNameToHeader) {
        setSlHdrFlag(3, 0x40, addNfcHostNameToHeader);
    }

    public boolean isAddNfcHostNameToBody() {
        return getSLHdrFlag(3, 0x80);
    }

    public void setAddNfcHostNameToBody(boolean addNfcHostNameToBody) {
        setSlHdrFlag(3, 0x80, addNfcHostNameToBody);
    }

    public boolean isAddExporterSrcIdToMsg() {
        return getSLHdrFlag(3, 0x20);
    }

    public void setAddExporterSrcIdToMsg(boolean addExporterSrcIdToMsg) {
        setSlHdrFlag(3, 0x20, addExporterSrcIdToMsg);
    }

    public boolean isAddExporterTimestampToMsg() {
        return getSLHdrFlag(3, 0x08);
    }

    public void setAddExporterTimestampToMsg(boolean addExporterTimestampToMsg) {
        setSlHdrFlag(3, 0x08, addExporterTimestampToMsg);
    }

    /**
     * Bit 0x10 of byte 3 is still read and written here, but toString does not report it.
     */
    @Deprecated
    public boolean isAddExporterIpAddressToMsg() {
        return getSLHdrFlag(3, 0x10);
    }

    @Deprecated
    public void setAddExporterIpAddressToMsg(boolean addExporterIpAddressToMsg) {
        setSlHdrFlag(3, 0x10, addExporterIpAddressToMsg);
    }

    /**
     * The Cron variants use the byte-3 masks in byte 7: 0x02 timestamp, 0x04 ID, 0x40 header host
     * name, 0x80 body host name.
     */
    public boolean isAddNfcIdToHeaderCron() {
        return getSLHdrFlag(7, 0x04);
    }

    public void setAddNfcIdToHeaderCron(boolean addNfcIdToHeaderCron) {
        setSlHdrFlag(7, 0x04, addNfcIdToHeaderCron);
    }

    public boolean isAddNfcTimestampToHeaderCron() {
        return getSLHdrFlag(7, 0x02);
    }

    public void setAddNfcTimestampToHeaderCron(boolean addNfcTimestampToHeaderCron) {
        setSlHdrFlag(7, 0x02, addNfcTimestampToHeaderCron);
    }

    public boolean isAddNfcHostNameToHeaderCron() {
        return getSLHdrFlag(7, 0x40);
    }

    public void setAddNfcHostNameToHeaderCron(boolean addNfcHostNameToHeaderCron) {
        setSlHdrFlag(7, 0x40, addNfcHostNameToHeaderCron);
    }

    public boolean isAddNfcHostNameToBodyCron() {
        return getSLHdrFlag(7, 0x80);
    }

    public void setAddNfcHostNameToBodyCron(boolean addNfcHostNameToBodyCron) {
        setSlHdrFlag(7, 0x80, addNfcHostNameToBodyCron);
    }

    /**
     * Checksum is the only option stored in byte 11.
     */
    public boolean isAddChecksum() {
        return getSLHdrFlag(11, 0x01);
    }

    public void setAddChecksum(boolean addChecksum) {
        setSlHdrFlag(11, 0x01, addChecksum);
    }

    /**
     * Tests one mask in one byte; an index past the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean getSLHdrFlag(int byteIndex, int hdrMask) {
        return (slHdrFormatFlags[byteIndex] & hdrMask) != 0;
    }

    private void setSlHdrFlag(int byteIndex, int hdrMask, boolean value) {
        if (value) {
            // Compound assignment narrows the int result back to byte, so masks above 0x7F such as
            // 0x80 still set the top bit.
            slHdrFormatFlags[byteIndex] |= hdrMask;
        } else {
            // ~hdrMask is all ones except the mask bits, so only those bits clear; for example a
            // byte of 0xC1 with mask 0x40 becomes 0x81.
            slHdrFormatFlags[byteIndex] &= ~hdrMask;
        }
    }

    // ############# Flags for json format #################### //

    public boolean isAddJsonOriginalFlowNfoTimestamp() {
        return getBitFlag(jsonOriginFlowFormatFlags, 0x02);
    }

    public void setAddJsonOriginalFlowNfoTimestamp(boolean flag) {
        jsonOriginFlowFormatFlags = setBitFlag(jsonOriginFlowFormatFlags, 0x02, flag);
    }

    public boolean isAddJsonOriginalFlowNfoHostName() {
        return getBitFlag(jsonOriginFlowFormatFlags, 0x40);
    }

    public void setAddJsonOriginalFlowNfoHostName(boolean flag) {
        jsonOriginFlowFormatFlags = setBitFlag(jsonOriginFlowFormatFlags, 0x40, flag);
    }

    public boolean isAddJsonOriginalFlowNfoId() {
        return getBitFlag(jsonOriginFlowFormatFlags, 0x04);
    }

    public void setAddJsonOriginalFlowNfoId(boolean flag) {
        jsonOriginFlowFormatFlags = setBitFlag(jsonOriginFlowFormatFlags, 0x04, flag);
    }

    public boolean isAddJsonOriginalFlowExpTimestamp() {
        return getBitFlag(jsonOriginFlowFormatFlags, 0x08);
    }

    public void setAddJsonOriginalFlowExpTimestamp(boolean flag) {
        jsonOriginFlowFormatFlags = setBitFlag(jsonOriginFlowFormatFlags, 0x08, flag);
    }

    public boolean isAddJsonOriginalFlowExpId() {
        return getBitFlag(jsonOriginFlowFormatFlags, 0x20);
    }

    public void setAddJsonOriginalFlowExpId(boolean flag) {
        jsonOriginFlowFormatFlags = setBitFlag(jsonOriginFlowFormatFlags, 0x20, flag);
    }

    public boolean isAddJsonCronNfoTimestamp() {
        return getBitFlag(jsonCronFormatFlags, 0x02);
    }

    public void setAddJsonCronNfoTimestamp(boolean flag) {
        jsonCronFormatFlags = setBitFlag(jsonCronFormatFlags, 0x02, flag);
    }

    public boolean isAddJsonCronNfoHostName() {
        return getBitFlag(jsonCronFormatFlags, 0x40);
    }

    public void setAddJsonCronNfoHostName(boolean flag) {
        jsonCronFormatFlags = setBitFlag(jsonCronFormatFlags, 0x40, flag);
    }

    public boolean isAddJsonCronNfoId() {
        return getBitFlag(jsonCronFormatFlags, 0x04);
    }

    public void setAddJsonCronNfoId(boolean flag) {
        jsonCronFormatFlags = setBitFlag(jsonCronFormatFlags, 0x04, flag);
    }

    /**
     * Pure helper: true when any bit of mask is set in value.
     */
    private boolean getBitFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * Returns the new value rather than changing a field, so each caller must assign it back;
     * setBitFlag(34, 0x04, true) gives 38 and setBitFlag(34, 0x02, false) gives 32.
     */
    private int setBitFlag(int value, int mask, boolean flag) {
        return flag ? (value | mask) : (value & ~mask);
    }

    @Override
    public String toString() {
        // Log servers are listed only when enabled, with type and producer names looked up from
        // their ids; the null check lets a cleared server list print no server lines.
        StringBuilder buf = new StringBuilder();
        buf.append("NF ports: ").append(netflowPorts).append('\n');
        if (logServers != null) {
            for (LogServerDto svr : logServers) {
                if (svr.isEnabled()) {
                    LogServerType type = LogServerType.getById(svr.getServerType());
                    LogServerOutputProducer producer = LogServerOutputProducer.getById(svr.getOutputProducer());
                    String format = String.format(" %d %s %s:%d (%s output)\n", svr.getId(),
                            type, svr.getAddress(), svr.getPort(), producer);
                    buf.append("Log Server").append(format);
                }
            }
        }
        // Flag lines go through the named getters, so they decode the same bits as the rest of the
        // class; the thread and queue lines use the ServerConfigProperty constant itself as the
        // label.
        buf.append("Enable NetFlow/IPFIX data processing").append(' ')
                .append(isDefaultConverterEnabled()).append('\n')
                .append("Enable NetFlow/IPFIX options processing").append(' ')
                .append(isDefaultConverterShowOptions()).append('\n')
                .append("Enable sFlow Sample Records processing").append(' ')
                .append(isSflowSampleRecordsEnabled()).append('\n')
                .append("Enable sFlow Counter Records processing").append(' ')
                .append(isSflowCounterRecordsEnabled()).append('\n')
                .append("Include header info for sFlow Sample Records").append(' ')
                .append(isSflowIncludeHeaderInfo()).append('\n')
                .append("Original Flow Data syslog: NFO Server timestamp").append(' ').append(isAddNfcTimestampToHeader()).append('\n')
                .append("Original Flow Data syslog: NFO Server hostname in Syslog header").append(' ').append(isAddNfcHostNameToHeader()).append('\n')
                .append("Original Flow Data syslog: NFO Server hostname in Syslog as key-value").append(' ').append(isAddNfcHostNameToBody()).append('\n')
                .append("Original Flow Data syslog: NFO Server NFv9 Source ID").append(' ').append(isAddNfcIdToHeader()).append('\n')
                .append("Original Flow Data syslog: NetFlow Exporter timestamp").append(' ').append(isAddExporterTimestampToMsg()).append('\n')
                .append("Original Flow Data syslog: NetFlow Exporter Source ID").append(' ').append(isAddExporterSrcIdToMsg()).append('\n')
                .append("NFO Modules generated syslog: NFO Server timestamp").append(' ').append(isAddNfcTimestampToHeaderCron()).append('\n')
                .append("NFO Modules generated syslog: NFO Server hostname in Syslog header").append(' ').append(isAddNfcHostNameToHeaderCron()).append('\n')
                .append("NFO Modules generated syslog: NFO Server hostname in Syslog as key-value").append(' ').append(isAddNfcHostNameToBodyCron()).append('\n')
                .append("NFO Modules generated syslog: NFO Server NFv9 Source ID").append(' ').append(isAddNfcIdToHeaderCron()).append('\n')
                .append("Syslog message priority").append(' ').append(isAddPri()).append('\n')
                .append("Add control checksum to syslog").append(' ').append(isAddChecksum()).append('\n')
                .append("Original Flow Data json: NFO Server timestamp").append(' ').append(isAddJsonOriginalFlowNfoTimestamp()).append('\n')
                .append("Original Flow Data json: NFO Server hostname").append(' ').append(isAddJsonOriginalFlowNfoHostName()).append('\n')
                .append("Original Flow Data json: NFO Server NFv9 Source ID").append(' ').append(isAddJsonOriginalFlowNfoId()).append('\n')
                .append("Original Flow Data json: NetFlow Exporter timestamp").append(' ').append(isAddJsonOriginalFlowExpTimestamp()).append('\n')
                .append("Original Flow Data json: NetFlow Exporter Source ID").append(' ').append(isAddJsonOriginalFlowExpId()).append('\n')
                .append("NFO Modules generated json: NFO Server timestamp").append(' ').append(isAddJsonCronNfoTimestamp()).append('\n')
                .append("NFO Modules generated json: NFO Server hostname").append(' ').append(isAddJsonCronNfoHostName()).append('\n')
                .append("NFO Modules generated json: NFO Server NFv9 Source ID").append(' ').append(isAddJsonCronNfoId()).append('\n')
                .append("NFO Server Name").append(' ').append(getServerName()).append('\n')
                .append("NFO Server NFv9 Source ID").append(' ').append(ByteUtils.toHexString(getNfSrcId())).append('\n')
                .append("Statistics logging interval, sec").append(' ').append(getStatLogInterval()).append('\n')
                .append("Tracing verbosity level").append(' ').append(ServerTraceLevel.getByCode(getTracingLevel())).append('\n')
                .append("Keep tracing level after server restart").append(' ').append(isKeepTracingLevelAfterSvrRestart()).append('\n')
                .append(ServerConfigProperty.WT_COUNT).append(' ').append(wtCount).append('\n')
                .append(ServerConfigProperty.KT_COUNT).append(' ').append(ktCount).append('\n')
                .append(ServerConfigProperty.OT_COUNT).append(' ').append(otCount).append('\n')
                .append(ServerConfigProperty.MAX_QOS_QSIZE).append(' ').append(maxQosSize).append('\n')
                .append("Enable restart NFO Server from keep-alive job").append(' ').append(isKeepAliveSrvRestartEnabled()).append('\n')
                .append("Environment variables").append(' ').append(environmentVariables.toString());
        return buf.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so without the copies that follow, the arrays and
        // lists would be shared and a bit flip in one object would show in both.
        Configuration objNew = (Configuration)super.clone();
        objNew.setNfSrcId(Arrays.copyOf(nfSrcId, nfSrcId.length));
        // Lists are copied into new ArrayLists, which also makes a fixed default list mutable in
        // the clone; the element objects such as LogServerDto are still shared.
        objNew.setNetflowPorts(new ArrayList<>(netflowPorts));
        objNew.setLogServers(new ArrayList<>(logServers));
        // The copy has the same length, so the setter's length check passes and the clone keeps
        // its own array.
        objNew.setSyslogHdrFormatFlags(Arrays.copyOf(slHdrFormatFlags, slHdrFormatFlags.length));
        objNew.setEnvironmentVariables(new ArrayList<>(environmentVariables));
        return objNew;
    }
}

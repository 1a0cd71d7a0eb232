/*
 * Carries the flow engine's settings between clients and the server as one XML root element, which
 * JAXB binds through the public getter and setter pairs since no accessor type is declared. The
 * class only holds values: each setter stores its argument and each getter returns it, with no
 * checks, defaults or copies, so ranges and consistency are up to the code that reads the element.
 * Lists and the byte array are shared with the caller by reference.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.SvrEnvVariable;
import com.lanvovel.nf2sl.service.entity.NetflowPort;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The flow engine's runtime configuration as clients see and change it. Every setting is boxed, so
 * a setting left out of a PATCH/PUT body stays null and keeps its current value.
 */
@XmlRootElement
public class ConfigElement {

    /**
     * Null means the port list was left out and differs from an empty list, which is a present
     * value; code reading this or the other lists must check for null before iterating.
     */
    private List<NetflowPort> netflowPorts;
    private String serverName;
    private List<LogServerDto> logServers;
    /**
     * JAXB writes a byte array as base64Binary text in XML; the array is stored as given, so
     * writing into it after setNfSrcId also changes this element.
     */
    private byte[] nfSrcId;
    private Integer statLogInterval;
    /**
     * A Byte holds only -128 to 127, so a wider level can't be carried here; no other range is
     * checked in this class.
     */
    private Byte tracingLevel;
    private Boolean keepAliveSrvRestartEnabled;
    private Boolean keepTracingLevelAfterSvrRestart;
    /**
     * wtCount, ktCount and otCount take any Integer, zero and negatives included; nothing here
     * bounds them or relates one to another.
     */
    private Integer wtCount;
    private Integer ktCount;
    private Integer otCount;
    private Integer maxQosSize;
    private List<SvrEnvVariable> environmentVariables;
    /**
     * This and every later Boolean has three states: true, false and null for left out. Unboxing
     * one directly, as in if (getAddPri()), throws NullPointerException when it is null, so test
     * with Boolean.TRUE.equals(...) where absent must read as false.
     */
    private Boolean defaultConverterEnabled;
    private Boolean defaultConverterShowOptions;
    private Boolean addPri;
    private Boolean addChecksum;
    private Boolean addExporterSrcIdToMsg;
    private Boolean addExporterTimestampToMsg;
    private Boolean addNfcIdToHeader;
    /**
     * Each Cron flag is a field of its own, apart from the flag of the same name without the
     * suffix; setting one leaves the other as it was.
     */
    private Boolean addNfcIdToHeaderCron;
    private Boolean addNfcTimestampToHeader;
    private Boolean addNfcTimestampToHeaderCron;
    private Boolean addNfcHostNameToHeader;
    private Boolean addNfcHostNameToBody;
    private Boolean addNfcHostNameToHeaderCron;
    private Boolean addNfcHostNameToBodyCron;
    /**
     * The addJson flags are independent too: this class enforces no combination among them, so any
     * mix of true, false and null can arrive.
     */
    private Boolean addJsonOriginalFlowNfoTimestamp;
    private Boolean addJsonOriginalFlowNfoHostName;
    private Boolean addJsonOriginalFlowNfoId;
    private Boolean addJsonOriginalFlowExpTimestamp;
    private Boolean addJsonOriginalFlowExpId;
    private Boolean addJsonCronNfoTimestamp;
    private Boolean addJsonCronNfoHostName;
    private Boolean addJsonCronNfoId;
    private Boolean sflowCounterRecordsEnabled;
    private Boolean sflowIncludeHeaderInfo;
    private Boolean sflowSampleRecordsEnabled;
    /**
     * Stored like any other field; nothing in this class sets it when other settings change, so it
     * holds only what a caller put there.
     */
    private Boolean serverRestartRequired;

    /**
     * Returns the stored list itself rather than a copy, so a caller adding a port through it
     * changes this element.
     */
    public List<NetflowPort> getNetflowPorts() {
        return netflowPorts;
    }

    public void setNetflowPorts(List<NetflowPort> netflowPorts) {
        this.netflowPorts = netflowPorts;
    }

    /**
     * JAXB names the property after the get and set pair, so renaming only getServerName or only
     * setServerName leaves a lone accessor and the serverName element is no longer bound.
     */
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public List<LogServerDto> getLogServers() {
        return logServers;
    }

    public void setLogServers(List<LogServerDto> logServers) {
        this.logServers = logServers;
    }

    public byte[] getNfSrcId() {
        return nfSrcId;
    }

    /**
     * Keeps the caller's array; a null here marks the source ID as left out, like the boxed
     * settings.
     */
    public void setNfSrcId(byte[] nfSrcId) {
        this.nfSrcId = nfSrcId;
    }

    public Integer getStatLogInterval() {
        return statLogInterval;
    }

    public void setStatLogInterval(Integer statLogInterval) {
        this.statLogInterval = statLogInterval;
    }

    /**
     * Assigning the result to a byte unboxes it and throws NullPointerException when the level was
     * left out.
     */
    public Byte getTracingLevel() {
        return tracingLevel;
    }

    public void setTracingLevel(Byte tracingLevel) {
        this.tracingLevel = tracingLevel;
    }

    public Boolean getKeepAliveSrvRestartEnabled() {
        return keepAliveSrvRestartEnabled;
    }

    public void setKeepAliveSrvRestartEnabled(Boolean keepAliveSrvRestartEnabled) {
        this.keepAliveSrvRestartEnabled = keepAliveSrvRestartEnabled;
    }

    public Boolean getKeepTracingLevelAfterSvrRestart() {
        return keepTracingLevelAfterSvrRestart;
    }

    public void setKeepTracingLevelAfterSvrRestart(Boolean keepTracingLevelAfterSvrRestart) {
        this.keepTracingLevelAfterSvrRestart = keepTracingLevelAfterSvrRestart;
    }

    public Integer getWtCount() {
        return wtCount;
    }

    public void setWtCount(Integer wtCount) {
        this.wtCount = wtCount;
    }

    public Integer getKtCount() {
        return ktCount;
    }

    public void setKtCount(Integer ktCount) {
        this.ktCount = ktCount;
    }

    public Integer getOtCount() {
        return otCount;
    }

    public void setOtCount(Integer otCount) {
        this.otCount = otCount;
    }

    public Integer getMaxQosSize() {
        return maxQosSize;
    }

    public void setMaxQosSize(Integer maxQosSize) {
        this.maxQosSize = maxQosSize;
    }

    /**
     * Hands out the stored list, so sorting or filtering it in place changes the element as well.
     */
    public List<SvrEnvVariable> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(List<SvrEnvVariable> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public Boolean getDefaultConverterEnabled() {
        return defaultConverterEnabled;
    }

    public void setDefaultConverterEnabled(Boolean defaultConverterEnabled) {
        this.defaultConverterEnabled = defaultConverterEnabled;
    }

    public Boolean getDefaultConverterShowOptions() {
        return defaultConverterShowOptions;
    }

    public void setDefaultConverterShowOptions(Boolean defaultConverterShowOptions) {
        this.defaultConverterShowOptions = defaultConverterShowOptions;
    }

    public Boolean getAddPri() {
        return addPri;
    }

    /**
     * Accepts null, which is how a client leaves the flag out; no default replaces it.
     */
    public void setAddPri(Boolean addPri) {
        this.addPri = addPri;
    }

    public Boolean getAddChecksum() {
        return addChecksum;
    }

    public void setAddChecksum(Boolean addChecksum) {
        this.addChecksum = addChecksum;
    }

    public Boolean getAddExporterSrcIdToMsg() {
        return addExporterSrcIdToMsg;
    }

    public void setAddExporterSrcIdToMsg(Boolean addExporterSrcIdToMsg) {
        this.addExporterSrcIdToMsg = addExporterSrcIdToMsg;
    }

    public Boolean getAddExporterTimestampToMsg() {
        return addExporterTimestampToMsg;
    }

    public void setAddExporterTimestampToMsg(Boolean addExporterTimestampToMsg) {
        this.addExporterTimestampToMsg = addExporterTimestampToMsg;
    }

    public Boolean getAddNfcIdToHeader() {
        return addNfcIdToHeader;
    }

    public void setAddNfcIdToHeader(Boolean addNfcIdToHeader) {
        this.addNfcIdToHeader = addNfcIdToHeader;
    }

    public Boolean getAddNfcIdToHeaderCron() {
        return addNfcIdToHeaderCron;
    }

    public void setAddNfcIdToHeaderCron(Boolean addNfcIdToHeaderCron) {
        this.addNfcIdToHeaderCron = addNfcIdToHeaderCron;
    }

    public Boolean getAddNfcTimestampToHeader() {
        return addNfcTimestampToHeader;
    }

    public void setAddNfcTimestampToHeader(Boolean addNfcTimestampToHeader) {
        this.addNfcTimestampToHeader = addNfcTimestampToHeader;
    }

    public Boolean getAddNfcTimestampToHeaderCron() {
        return addNfcTimestampToHeaderCron;
    }

    public void setAddNfcTimestampToHeaderCron(Boolean addNfcTimestampToHeaderCron) {
        this.addNfcTimestampToHeaderCron = addNfcTimestampToHeaderCron;
    }

    public Boolean getAddNfcHostNameToHeader() {
        return addNfcHostNameToHeader;
    }

    public void setAddNfcHostNameToHeader(Boolean addNfcHostNameToHeader) {
        this.addNfcHostNameToHeader = addNfcHostNameToHeader;
    }

    public Boolean getAddNfcHostNameToBody() {
        return addNfcHostNameToBody;
    }

    public void setAddNfcHostNameToBody(Boolean addNfcHostNameToBody) {
        this.addNfcHostNameToBody = addNfcHostNameToBody;
    }

    public Boolean getAddNfcHostNameToHeaderCron() {
        return addNfcHostNameToHeaderCron;
    }

    public void setAddNfcHostNameToHeaderCron(Boolean addNfcHostNameToHeaderCron) {
        this.addNfcHostNameToHeaderCron = addNfcHostNameToHeaderCron;
    }

    public Boolean getAddNfcHostNameToBodyCron() {
        return addNfcHostNameToBodyCron;
    }

    public void setAddNfcHostNameToBodyCron(Boolean addNfcHostNameToBodyCron) {
        this.addNfcHostNameToBodyCron = addNfcHostNameToBodyCron;
    }

    public Boolean getAddJsonOriginalFlowNfoTimestamp() {
        return addJsonOriginalFlowNfoTimestamp;
    }

    public void setAddJsonOriginalFlowNfoTimestamp(Boolean addJsonOriginalFlowNfoTimestamp) {
        this.addJsonOriginalFlowNfoTimestamp = addJsonOriginalFlowNfoTimestamp;
    }

    public Boolean getAddJsonOriginalFlowNfoHostName() {
        return addJsonOriginalFlowNfoHostName;
    }

    public void setAddJsonOriginalFlowNfoHostName(Boolean addJsonOriginalFlowNfoHostName) {
        this.addJsonOriginalFlowNfoHostName = addJsonOriginalFlowNfoHostName;
    }

    public Boolean getAddJsonOriginalFlowNfoId() {
        return addJsonOriginalFlowNfoId;
    }

    public void setAddJsonOriginalFlowNfoId(Boolean addJsonOriginalFlowNfoId) {
        this.addJsonOriginalFlowNfoId = addJsonOriginalFlowNfoId;
    }

    public Boolean getAddJsonOriginalFlowExpTimestamp() {
        return addJsonOriginalFlowExpTimestamp;
    }

    public void setAddJsonOriginalFlowExpTimestamp(Boolean addJsonOriginalFlowExpTimestamp) {
        this.addJsonOriginalFlowExpTimestamp = addJsonOriginalFlowExpTimestamp;
    }

    public Boolean getAddJsonOriginalFlowExpId() {
        return addJsonOriginalFlowExpId;
    }

    public void setAddJsonOriginalFlowExpId(Boolean addJsonOriginalFlowExpId) {
        this.addJsonOriginalFlowExpId = addJsonOriginalFlowExpId;
    }

    public Boolean getAddJsonCronNfoTimestamp() {
        return addJsonCronNfoTimestamp;
    }

    public void setAddJsonCronNfoTimestamp(Boolean addJsonCronNfoTimestamp) {
        this.addJsonCronNfoTimestamp = addJsonCronNfoTimestamp;
    }

    public Boolean getAddJsonCronNfoHostName() {
        return addJsonCronNfoHostName;
    }

    public void setAddJsonCronNfoHostName(Boolean addJsonCronNfoHostName) {
        this.addJsonCronNfoHostName = addJsonCronNfoHostName;
    }

    public Boolean getAddJsonCronNfoId() {
        return addJsonCronNfoId;
    }

    public void setAddJsonCronNfoId(Boolean addJsonCronNfoId) {
        this.addJsonCronNfoId = addJsonCronNfoId;
    }

    public Boolean getSflowCounterRecordsEnabled() {
        return sflowCounterRecordsEnabled;
    }

    public void setSflowCounterRecordsEnabled(Boolean sflowCounterRecordsEnabled) {
        this.sflowCounterRecordsEnabled = sflowCounterRecordsEnabled;
    }

    public Boolean getSflowIncludeHeaderInfo() {
        return sflowIncludeHeaderInfo;
    }

    public void setSflowIncludeHeaderInfo(Boolean sflowIncludeHeaderInfo) {
        this.sflowIncludeHeaderInfo = sflowIncludeHeaderInfo;
    }

    public Boolean getSflowSampleRecordsEnabled() {
        return sflowSampleRecordsEnabled;
    }

    public void setSflowSampleRecordsEnabled(Boolean sflowSampleRecordsEnabled) {
        this.sflowSampleRecordsEnabled = sflowSampleRecordsEnabled;
    }

    /**
     * Null here means not set, which callers must treat apart from false.
     */
    public Boolean getServerRestartRequired() {
        return serverRestartRequired;
    }

    /**
     * Overwrites any value set earlier on this element; no other field depends on it.
     */
    public void setServerRestartRequired(Boolean serverRestartRequired) {
        this.serverRestartRequired = serverRestartRequired;
    }
}

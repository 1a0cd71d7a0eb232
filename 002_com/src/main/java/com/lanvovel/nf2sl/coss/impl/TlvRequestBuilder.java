/*
 * Turns configuration, license, log-server, module and watch-list state into lists of TLV objects
 * that form protocol requests, plus a state response. Several requests compare an old and a new
 * state and emit only what differs: changed configuration fields, log servers to remove ahead of
 * those to add, changed custom parameters and cron intervals, and watch-list records found by a
 * sorted merge. Watch-list record sets pass through DataSetOperationsTlvBuilder and
 * DataSetTlvBuilder, which split the output into pieces bounded by maxTlvSize. The
 * tlvObjectFactory must be injected before static configuration is requested, and maxTlvSize is
 * read by every chunked watch-list request.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.ITlvObjectFactory;
import com.lanvovel.nf2sl.coss.ITlvRequestBuilder;
import com.lanvovel.nf2sl.coss.StateAction;
import com.lanvovel.nf2sl.coss.StatsType;
import com.lanvovel.nf2sl.coss.TlvObjectMetaInfo;
import com.lanvovel.nf2sl.coss.io.CustomParameterToTlv;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ListUInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.LogServerTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.coss.io.tlv.UInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.VoidTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.WLItemGroupTlvObject;
import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordValuesComparator;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.ConverterModuleProxy;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LogServerKey;
import com.lanvovel.nf2sl.service.entity.WLOperation;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.LogServerMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class TlvRequestBuilder implements ITlvRequestBuilder {

    private static final Log log = LogFactory.getLog(TlvRequestBuilder.class);
    /**
     * Default for maxTlvSize, used until setMaxTlvSize replaces it.
     */
    private static final long MAX_DS_TLV_SIZE = 500000000;

    private ITlvObjectFactory tlvObjectFactory;

    /**
     * Limit handed to both watch-list chunking builders; it stays positive because setMaxTlvSize
     * rejects zero and negative values.
     */
    private long maxTlvSize = MAX_DS_TLV_SIZE;

    @Required
    public void setTlvObjectFactory(ITlvObjectFactory tlvObjectFactory) {
        this.tlvObjectFactory = tlvObjectFactory;
    }

    /**
     * Zero or negative sizes throw IllegalArgumentException and leave the previous limit in place,
     * so the chunking builders never get a non-positive bound; for example setMaxTlvSize(0)
     * throws.
     */
    @Override
    public void setMaxTlvSize(long maxTlvSize) {
        if (maxTlvSize <= 0) {
            throw new IllegalArgumentException("Invalid maxTlvSize: " + maxTlvSize);
        }
        this.maxTlvSize = maxTlvSize;
    }

    /**
     * A single Int32 TLV carrying the caller's counter unchanged.
     */
    @Override
    public List<TlvObject<?>> keepAliveRequest(int counter) {
        return Collections.singletonList(new Int32TlvObject(19, counter));
    }

    /**
     * Requests every id reported by the factory's static configuration meta-infos, in the
     * factory's iteration order.
     */
    @Override
    public List<TlvObject<?>> staticConfigurationReq() {
        return Collections.singletonList(new ListUInt16TlvObject(25, getStaticConfigurationIds()));
    }

    @Override
    public List<TlvObject<?>> serverInfoReq() {
        return Collections.singletonList(new ListUInt16TlvObject(25,
                38, 39, 42, 43));
    }

    /**
     * Returns an empty list rather than an empty request when no types are given; distinct()
     * removes repeated types before they are mapped, so (A, A, B) sends the values of A and B once
     * each.
     */
    @Override
    public List<TlvObject<?>> runtimeStatisticsReq(StatsType... types) {
        if (types == null || types.length == 0) {
            return Collections.emptyList();
        }
        List<Integer> tlvs = Arrays.stream(types).distinct().map(StatsType::getTlvValue).toList();
        return Collections.singletonList(new ListUInt16TlvObject(25, tlvs));
    }

    @Override
    public List<TlvObject<?>> runtimeStatisticsReq() {
        return Collections.singletonList(new ListUInt16TlvObject(25,
                41));
    }

    @Override
    public List<TlvObject<?>> snmpOIDsInfoReq() {
        return Collections.singletonList(new VoidTlvObject(52));
    }

    private List<Integer> getStaticConfigurationIds() {
        Collection<TlvObjectMetaInfo> metaInfos = tlvObjectFactory.getStaticConfigurationMetaInfos();
        List<Integer> list = new ArrayList<>(metaInfos.size());
        for (TlvObjectMetaInfo m : metaInfos) {
            list.add(m.getId());
        }
        return list;
    }

    /**
     * Five string TLVs in a fixed order: product, customer, issued, expiration, options.
     */
    @Override
    public List<TlvObject<?>> licenseInfoReq(License license) {
        return Arrays.asList(new TlvObject<?>[] {
                new StringTlvObject(46, license.getProduct()),
                new StringTlvObject(47, license.getCustomer()),
                new StringTlvObject(48, license.getIssued()),
                new StringTlvObject(49, license.getExpiration()),
                new StringTlvObject(50, license.getOptions())});
    }

    /**
     * Emits a TLV only for each field whose new value differs from the old one, so identical
     * configurations give an empty list. Byte-array fields are compared by content through
     * Arrays.equals, not by reference. Log-server changes are appended last, only when the new
     * configuration has a list, and with property comparison switched on.
     */
    @Override
    public List<TlvObject<?>> updateConfigurationReq(Configuration configOld, Configuration configNew) {
        List<TlvObject<?>> tlvList = new ArrayList<>();
        if (configOld.getTracingLevel() != configNew.getTracingLevel()) {
            tlvList.add(new Int32TlvObject(24, (int) configNew.getTracingLevel()));
        }
        if (!Arrays.equals(configOld.getNfSrcId(), configNew.getNfSrcId())) {
            tlvList.add(new ByteArrayTlvObject(7, configNew.getNfSrcId()));
        }
        if (configOld.getStatLogInterval() != configNew.getStatLogInterval()) {
            tlvList.add(new Int32TlvObject(8, configNew.getStatLogInterval()));
        }
        if (!Arrays.equals(configOld.getSyslogHdrFormatFlags(), configNew.getSyslogHdrFormatFlags())) {
            tlvList.add(new ByteArrayTlvObject(15, configNew.getSyslogHdrFormatFlags()));
        }
        long jsonFmt = configNew.getJsonFormatFlags();
        if (configOld.getJsonFormatFlags() != jsonFmt) {
            tlvList.add(new Int64TlvObject(56, jsonFmt));
        }
        if (configOld.getDefaultConverterFlags() != configNew.getDefaultConverterFlags()) {
            tlvList.add(new Int32TlvObject(33, configNew.getDefaultConverterFlags()));
        }
        if (configNew.getLogServers() != null) {
            tlvList.addAll(updateLogServersReq(configOld.getLogServers(), configNew.getLogServers(), true));
        }
        return tlvList;
    }

    /**
     * Both lists are normalised by reduceLogServers first; removals then precede additions in the
     * result, and disabled entries are never emitted on either side. With compareProps, a server
     * output present in both lists but with different properties counts as missing from each,
     * giving a remove of the old entry followed by an add of the new one.
     */
    @Override
    public List<TlvObject<?>> updateLogServersReq(List<LogServerDto> logServersOld, List<LogServerDto> logServersNew,
                                                  boolean compareProps) {
        List<TlvObject<?>> tlvList = new ArrayList<>();
        logServersOld = reduceLogServers(logServersOld);
        logServersNew = reduceLogServers(logServersNew);
        // remove
        for (LogServerDto sl : logServersOld) {
            if (sl.isEnabled() && !containsLogServer(logServersNew, sl, compareProps)) {
                tlvList.add(new LogServerTlvObject(10, sl));
                log.info("Remove output: " + sl);
            }
        }
        // Additions go through buildAddLogServerTlv so their properties are sent with them, while
        // removals carry only the server object.
        for (LogServerDto sl : logServersNew) {
            if (sl.isEnabled() && !containsLogServer(logServersOld, sl, compareProps)) {
                tlvList.add(buildAddLogServerTlv(sl));
                log.info("Add output: " + sl);
            }
        }
        return tlvList;
    }

    /**
     * Wraps the server TLV and, when there are properties, a parameter section into one outer
     * section. A non-empty NfcIdFilter becomes an extra STRING property with id 1000 placed before
     * the others. Each property is converted through a CustomParameter of the matching field type;
     * OUTPUT_FILTER and unrecognised types are skipped, the latter with an error log. Example: a
     * filter plus one NUMBER property gives content [server, params(filter string, number)].
     */
    @Override
    public TlvSectionObject buildAddLogServerTlv(LogServerDto output) {
        TlvObject<?> obj = new LogServerTlvObject(390, output);
        List<LogServerProperty> properties = output.getProperties();
        if (StringUtils.isNotEmpty(output.getNfcIdFilter())) {
            LogServerProperty filter = buildNfcIdFilterProp(output);
            if (CollectionUtils.isEmpty(properties)) {
                properties = List.of(filter);
            } else {
                // the filter property goes first
                properties = new ArrayList<>(output.getProperties().size() + 1);
                properties.add(filter);
                properties.addAll(output.getProperties());
            }
        }
        List<TlvObject<?>> content;
        if (CollectionUtils.isEmpty(properties)) {
            content = List.of(obj);
        } else {
            List<TlvObject<?>> params = new ArrayList<>(properties.size());
            CustomParameterToTlv paramToTlv = new CustomParameterToTlv();
            for (LogServerProperty p : properties) {
                TmplFieldTypeDto type;
                switch (p.getType()) {
                    // NUMBER and UINT64 share the number field type and so the same encoding.
                    case NUMBER, UINT64:
                        type = new TmplNumberFieldTypeDto();
                        break;
                    case STRING:
                        type = new TmplStringFieldTypeDto();
                        break;
                    case PASSWORD:
                        type = new TmplPasswordFieldTypeDto();
                        break;
                    case DURATION:
                        type = new TmplDurationFieldTypeDto();
                        break;
                    // Skipped silently, unlike the unrecognised types below, which are logged.
                    case OUTPUT_FILTER:
                        continue;
                    default:
                        log.error("LogServerProperty type not supported: " + p.getType());
                        continue;
                }
                CustomParameter cp = new CustomParameter();
                cp.setId(p.getId());
                cp.setType(type);
                cp.setValue(p.getValue());
                // The field type's accept call with CustomParameterToTlv picks the TLV encoding,
                // so the type chosen above decides the wire form.
                params.add(type.accept(paramToTlv, cp));
            }
            // If every property was skipped, the parameter section is still added, just with no
            // items.
            content = Arrays.asList(obj, new TlvSectionObject(202, params));
        }
        return new TlvSectionObject(9, content);
    }

    /**
     * Fixed id 1000 and STRING type make the filter go through the same string-parameter encoding
     * as any other property.
     */
    private static LogServerProperty buildNfcIdFilterProp(LogServerDto output) {
        return new LogServerProperty(1000, BaseType.STRING, output.getNfcIdFilter());
    }

    /**
     * The proxy lets a converter module follow the policy-module configuration path; with no old
     * module, every custom parameter and every cron interval is included.
     */
    @Override
    public TlvObject<?> converterModuleLoadReq(ConverterModule module) {
        List<TlvObject<?>> configCmd = moduleConfigCmd(ConverterModuleProxy.proxy(module));
        return new TlvSectionObject(28, configCmd);
    }

    /**
     * A converter module is unloaded by file name, whereas policyModuleUnloadReq identifies a
     * module by service name.
     */
    @Override
    public TlvObject<?> converterModuleUnloadReq(ConverterModule module) {
        return new StringTlvObject(30, module.getFileName());
    }

    /**
     * Same content as a converter load, built straight from the module without a proxy.
     */
    @Override
    public TlvObject<?> policyModuleLoadReq(IConfigurableModule module) {
        List<TlvObject<?>> configCmd = moduleConfigCmd(module);
        return new TlvSectionObject(29, configCmd);
    }

    @Override
    public TlvObject<?> policyModuleUnloadReq(IConfigurableModule module) {
        return new StringTlvObject(31, module.getServiceName());
    }

    /**
     * Expects policies grouped by fingerprint and, within a group, enabled ones in non-decreasing
     * priority; a violation of either, a null fingerprint or one ByteUtils cannot decode throws
     * IllegalArgumentException. Each group becomes a section headed by the decoded fingerprint,
     * followed by one item per enabled policy holding its module id and policy id. Groups without
     * an enabled policy are dropped, and null is returned if no group remains.
     */
    @Override
    public TlvObject<?> contentPoliciesPrioritiesReq(List<ContentPolicyRank> policies) {
        List<TlvObject<?>> rankTlvs = new ArrayList<>();
        List<TlvObject<?>> itemTlvs = null;
        // Fingerprints already opened, used to spot a group that reappears after another one.
        Set<String> fprintSet = new HashSet<>();
        String fprint = null;
        int priority = 0;
        for (ContentPolicyRank p : policies) {
            if (p.getFingerprint() == null) {
                throw new IllegalArgumentException("Content policy " + p.getName()
                        + " without fingerprint!");
            }
            // A fingerprint change closes the previous group; for example fp1, fp1, fp2 closes fp1
            // at the third policy, while fp1, fp2, fp1 throws at the third because fp1 is already
            // in fprintSet.
            if (fprint == null || !fprint.equals(p.getFingerprint())) {
                addRankIfHasItems(rankTlvs, itemTlvs);
                // start a new list of rank items
                fprint = p.getFingerprint();
                if (!fprintSet.add(fprint)) {
                    throw new IllegalArgumentException("Policies should be grouped by template");
                }
                // Starting from the group's first priority means later enabled policies may not
                // fall below it, even when that first policy is disabled and adds no item.
                priority = p.getPriority();
                itemTlvs = new ArrayList<>();
                try {
                    itemTlvs.add(new ByteArrayTlvObject(222,
                            ByteUtils.stringToByteArray(fprint)));
                } catch (DecoderException e) {
                    throw new IllegalArgumentException("Wrong fingerprint format: " + fprint, e);
                }
            }
            // A disabled module keeps the group open but neither adds an item nor moves the
            // priority baseline.
            if (p.getModule().isEnabled()) {
                if (p.getPriority() < priority) {
                    throw new IllegalArgumentException("Policies should be ordered by template, priority");
                }
                priority = p.getPriority();
                // add a new rank item
                UInt16TlvObject modId = new UInt16TlvObject(224, p.getModule().getModuleId());
                UInt16TlvObject ordinal = new UInt16TlvObject(225, p.getId());
                itemTlvs.add(new TlvSectionObject(223, modId, ordinal));
            }
        }
        // Flushes the last group, which the loop closes only when a new fingerprint arrives.
        addRankIfHasItems(rankTlvs, itemTlvs);
        return !rankTlvs.isEmpty() ? new TlvSectionObject(40, rankTlvs) : null;
    }

    /**
     * More than one item means at least one rank item beyond the fingerprint TLV that always opens
     * the list; null means no group was started yet.
     */
    private void addRankIfHasItems(List<TlvObject<?>> rankTlvs, List<TlvObject<?>> itemTlvs) {
        if (itemTlvs != null && itemTlvs.size() > 1) {
            rankTlvs.add(new TlvSectionObject(221, itemTlvs));
        }
    }

    /**
     * Always holds the service name, plus custom parameters and cron intervals only where they
     * changed, all under the module's own update TLV type.
     */
    @Override
    public TlvObject<?> moduleUpdateReq(IConfigurableModule moduleOld, IConfigurableModule moduleNew) {
        List<TlvObject<?>> tlvList = new ArrayList<>(3);
        updateCustParamsAndCronIntervals(moduleOld, moduleNew, tlvList);
        return new TlvSectionObject(moduleNew.getUpdateCfgTlvType(), tlvList);
    }

    /**
     * Diffs the old data set against the new watch list and splits the resulting operations into
     * as many module update sections as maxTlvSize requires, each repeating the service-name TLV.
     * A null watch list is rejected before any work is done.
     */
    @Override
    public List<TlvObject<?>> moduleUpdateWatchListReq(IConfigurableModule module, DataSetDto dataSetOld,
                                                       WatchListDto wlNew) {
        if (wlNew == null) {
            throw new IllegalArgumentException("Watch list instance is not provided for module: " + module);
        }
        TlvObject<?> moduleLib = new StringTlvObject(200, module.getServiceName());
        List<TlvObject<?>> operations = updateWatchList(dataSetOld, wlNew);
        return getWatchListTlvObjects(module, moduleLib, operations);
    }

    /**
     * Treats the whole new data set as additions and inserts a reset section at index 0 so it
     * precedes them. The slot id comes from the first record, or 0 when the new watch list has no
     * records.
     */
    @Override
    public List<TlvObject<?>> moduleResetWatchListReq(IConfigurableModule module, WatchListDto wlNew) {
        if (wlNew == null) {
            throw new IllegalArgumentException("Watch list instance is not provided for module: " + module);
        }
        TlvObject<?> moduleLib = new StringTlvObject(200, module.getServiceName());
        List<TlvObject<?>> wlCmd = updateWatchList(null, wlNew);
        int slotId = wlNew.getDataSet() != null && CollectionUtils.isNotEmpty(wlNew.getDataSet().getDataRecords())
                ? wlNew.getDataSet().getDataRecords().get(0).getSlotId() : 0;
        // Operation 3 is used only here, for the reset section; updateWatchList passes 2 for
        // removed and 1 for added records.
        TlvSectionObject wlAttr = getWatchListAttributesTlv(wlNew, slotId, 3);
        // reset section with an empty item group, sent before the other operations
        WLItemGroupTlvObject wlItems = new WLItemGroupTlvObject(Collections.emptyList(),
                Collections.emptyList(), 0L);

        TlvSectionObject reset = new TlvSectionObject(209, wlAttr, wlItems);
        // updateWatchList returns an ArrayList, so inserting at index 0 is allowed.
        wlCmd.add(0, reset);
        return getWatchListTlvObjects(module, moduleLib, wlCmd);
    }

    /**
     * DataSetTlvBuilder groups the operations into pieces bounded by maxTlvSize; each non-null
     * piece is wrapped with the module's update TLV type and the same service-name TLV. Null
     * pieces are skipped, so the result can be empty.
     */
    private List<TlvObject<?>> getWatchListTlvObjects(IConfigurableModule module, TlvObject<?> moduleLib,
                                                      List<TlvObject<?>> operations) {
        List<TlvObject<?>> modUpdSections = new ArrayList<>();
        DataSetTlvBuilder bld = new DataSetTlvBuilder(operations, maxTlvSize);
        while (bld.hasNext()) {
            TlvObject<?> wlGroup = bld.next();
            if (wlGroup != null) {
                modUpdSections.add(new TlvSectionObject(module.getUpdateCfgTlvType(), moduleLib, wlGroup));
            }
        }
        return modUpdSections;
    }

    /**
     * Consecutive operations with the same code form runs, and all runs go into one group section;
     * this path does not go through DataSetTlvBuilder, although each run's records are still split
     * by getWatchListTlvSections.
     */
    @Override
    public TlvObject<?> watchListOpsReq(IConfigurableModule module, WatchListDto wl, List<DataSetOpsDto> operations) {
        TlvObject<?> moduleLib = new StringTlvObject(200, module.getServiceName());
        List<TlvObject<?>> wlCmd = updateWatchList(wl, operations);
        TlvObject<?> wlGroup = new TlvSectionObject(208, wlCmd);
        return new TlvSectionObject(module.getUpdateCfgTlvType(), moduleLib, wlGroup);
    }

    /**
     * Passing no old module makes this a full configuration, so every custom parameter and cron
     * interval is included.
     */
    private List<TlvObject<?>> moduleConfigCmd(IConfigurableModule moduleNew) {
        List<TlvObject<?>> tlvList = new ArrayList<>(4);
        updateCustParamsAndCronIntervals(null, moduleNew, tlvList);
        return tlvList;
    }

    /**
     * Appends in this order: service name, custom parameters, cron intervals; the last two only
     * when their builders return non-null.
     */
    private void updateCustParamsAndCronIntervals(IConfigurableModule moduleOld,
                                                  IConfigurableModule moduleNew, List<TlvObject<?>> tlvList) {
        // module library
        tlvList.add(new StringTlvObject(200, moduleNew.getServiceName()));
        TlvSectionObject custParams = getPolicyModuleCustomParams(moduleOld, moduleNew);
        if (custParams != null) {
            tlvList.add(custParams);
        }
        TlvSectionObject cronIntervals = getPolicyModuleCronIntervals(moduleOld, moduleNew);
        if (cronIntervals != null) {
            tlvList.add(cronIntervals);
        }
    }

    /**
     * A null old module means a fresh load, and all parameters are sent. Otherwise both lists must
     * have the same size and the same id at each position, or IllegalArgumentException is thrown;
     * if any value differs by StringUtils.equals, which treats two nulls as equal, the whole new
     * list is sent, not just the changed entries. Returns null when the new module has no
     * parameters or nothing changed.
     */
    private TlvSectionObject getPolicyModuleCustomParams(IConfigurableModule moduleOld, IConfigurableModule moduleNew) {
        if (CollectionUtils.isNotEmpty(moduleNew.getCustomParams())) {
            log.debug("Processing custom parameters...");
            if (moduleOld != null && moduleOld.getCustomParams().size()
                    != moduleNew.getCustomParams().size()) {
                throw new IllegalArgumentException("Old and new custom parameters count are different");
            }
            boolean needUpdate = moduleOld == null;
            if (moduleOld != null) {
                int i = 0;
                for (CustomParameter newParam : moduleNew.getCustomParams()) {
                    CustomParameter oldParam = moduleOld.getCustomParams().get(i++);
                    if (oldParam.getId() != newParam.getId()) {
                        throw new IllegalArgumentException("Custom parameters order changed: expected  "
                                + oldParam.getId() + ", actual " + newParam.getId());
                    }
                    // Example: old [(5,"a"),(6,"b")] and new [(5,"a"),(6,"c")] send both
                    // parameters, because the section is rebuilt from the full new list.
                    if (!StringUtils.equals(oldParam.getValue(), newParam.getValue())) {
                        needUpdate = true;
                        log.info("Update custom parameter " + newParam.getId() + " to " + newParam.getValue());
                    }
                }
            }
            if (needUpdate) {
                CustomParameterToTlv paramToTlv = new CustomParameterToTlv();
                List<TlvObject<?>> items = new ArrayList<>();
                for (CustomParameter newParam : moduleNew.getCustomParams()) {
                    items.add(newParam.getType().accept(paramToTlv, newParam));
                }
                return new TlvSectionObject(202, items);
            } else {
                log.debug(moduleNew + " custom parameters haven't been changed");
            }
        } else {
            log.debug(moduleNew + " doesn't have custom parameters");
        }
        return null;
    }

    /**
     * Sends only cron policies that are new or whose interval changed; policies found only in the
     * old module produce nothing. Matching uses CronPolicyDto.equals, and the interval is compared
     * separately. Returns null when there is nothing to send.
     */
    private TlvSectionObject getPolicyModuleCronIntervals(IConfigurableModule moduleOld,
                                                          IConfigurableModule moduleNew) {
        List<TlvObject<?>> cronItems = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(moduleNew.getCronPolicies())) {
            for (CronPolicyDto p : moduleNew.getCronPolicies()) {
                CronPolicyDto oldPolicy = findCronPolicy(moduleOld, p);
                if (oldPolicy == null || oldPolicy.getInterval() != p.getInterval()) {
                    TlvObject<?> ordinal = new UInt16TlvObject(219, p.getId());
                    TlvObject<?> interval = new Int32TlvObject(220, p.getInterval());
                    TlvSectionObject item = new TlvSectionObject(218, ordinal, interval);
                    cronItems.add(item);
                }
            }
        }
        if (cronItems.isEmpty()) {
            log.debug(moduleNew + " doesn't have cron policies");
            return null;
        }
        return new TlvSectionObject(217, cronItems);
    }

    /**
     * Finds records to remove and to add between an old data set and the new watch list, after
     * checking that each data set uses the watch list's template id, throwing RuleModuleException
     * otherwise. An empty record list counts as absent. Removal sections come before addition
     * sections in the result.
     */
    private List<TlvObject<?>> updateWatchList(DataSetDto dataSetOld, WatchListDto wlNew) {
        log.debug("Processing watch list " + wlNew.getName());
        List<DataRecordDto> recsOld = null;
        List<DataRecordDto> recsNew = null;
        if (dataSetOld != null) {
            if (wlNew.getTemplate().getId() != dataSetOld.getTemplate().getId()) {
                throw new RuleModuleException("Watch list template and previous data set template are different.");
            }
            recsOld = getDataRecords(dataSetOld);
        }
        if (wlNew.getDataSet() != null) {
            if (wlNew.getTemplate().getId() != wlNew.getDataSet().getTemplate().getId()) {
                throw new RuleModuleException("Watch list template and data set template are different.");
            }
            recsNew = getDataRecords(wlNew.getDataSet());
        }
        List<DataRecordDto> toBeRemoved;
        List<DataRecordDto> toBeAdded;
        // Case choice: with no new records all old ones are removed; with no old records all new
        // ones are added; a slotted old data set is replaced entirely; otherwise a sorted merge
        // finds the difference.
        if (recsNew == null) {
            toBeRemoved = recsOld;
            toBeAdded = null;
        } else if (recsOld == null) {
            toBeRemoved = null;
            toBeAdded = recsNew;
        } else if (dataSetOld.hasSlots()) {
            toBeRemoved = recsOld;
            toBeAdded = recsNew;
        } else {
            // Both lists are sorted with the same comparator and walked together: equal records
            // are skipped and the smaller one is missing from the other list. Example: old [a,b,d]
            // and new [b,c,d] remove a and add c.
            Comparator<DataRecordDto> cmp = new DataRecordValuesComparator();
            if (recsNew.size() <= 2000) {
                recsNew = new ArrayList<>(recsNew);
            }
            recsOld.sort(cmp);
            recsNew.sort(cmp);
            toBeRemoved = new ArrayList<>();
            toBeAdded = new ArrayList<>();
            Iterator<DataRecordDto> iOld = recsOld.iterator();
            Iterator<DataRecordDto> iNew = recsNew.iterator();
            DataRecordDto vOld = nextDataRecord(iOld);
            DataRecordDto vNew = nextDataRecord(iNew);
            while (vOld != null && vNew != null) {
                int res = cmp.compare(vOld, vNew);
                if (res == 0) {
                    // equal
                    vOld = nextDataRecord(iOld);
                    vNew = nextDataRecord(iNew);
                } else if (res < 0) {
                    // old value goes first
                    toBeRemoved.add(vOld);
                    vOld = nextDataRecord(iOld);
                } else {
                    // new value goes first
                    toBeAdded.add(vNew);
                    vNew = nextDataRecord(iNew);
                }
            }
            // Once one side runs out, the other side's current record and all its remaining ones
            // belong to its result; addIgnoreNull drops the null held by the exhausted side.
            CollectionUtils.addIgnoreNull(toBeRemoved, vOld);
            CollectionUtils.addIgnoreNull(toBeAdded, vNew);
            CollectionUtils.addAll(toBeRemoved, iOld);
            CollectionUtils.addAll(toBeAdded, iNew);
            log.info("Records to be removed: " + toBeRemoved.size());
            log.info("Records to be added: " + toBeAdded.size());
        }
        List<TlvObject<?>> wlOperations = new ArrayList<>(2);
        if (CollectionUtils.isNotEmpty(toBeRemoved)) {
            wlOperations.addAll(getWatchListTlvSections(wlNew, toBeRemoved, 2));
        }
        if (CollectionUtils.isNotEmpty(toBeAdded)) {
            wlOperations.addAll(getWatchListTlvSections(wlNew, toBeAdded, 1));
        }
        log.info("wl_operations_cnt=" + wlOperations.size());
        return wlOperations;
    }

    /**
     * Returning null at the end lets the merge loop detect exhaustion from the value alone.
     */
    private DataRecordDto nextDataRecord(Iterator<DataRecordDto> iter) {
        return iter.hasNext() ? iter.next() : null;
    }

    /**
     * Splits the ordered operations into runs of equal operation codes, keeping their order; each
     * run becomes its own attribute-plus-items sections. Example: SET, SET, other, SET gives three
     * runs. The list must not be empty, because the first code is read from index 0.
     */
    private List<TlvObject<?>> updateWatchList(WatchListDto wl, List<DataSetOpsDto> operations) {
        List<TlvObject<?>> wlOperations = new ArrayList<>(2);
        List<DataRecordDto> records = new ArrayList<>();
        int size = wl.getTemplate().getFields().size();
        byte wlOp = operations.get(0).getOperation();
        for (DataSetOpsDto op : operations) {
            if (wlOp != op.getOperation()) {
                wlOperations.addAll(getWatchListTlvSections(wl, records, getTlvWLOperation(wlOp)));
                wlOp = op.getOperation();
                records = new ArrayList<>();
            }
            // Each record is sized by the template's field count.
            records.add(new DataRecordDto(size, op.getValues()));
        }
        // flush remaining
        if (!records.isEmpty()) {
            wlOperations.addAll(getWatchListTlvSections(wl, records, getTlvWLOperation(wlOp)));
        }
        return wlOperations;
    }

    /**
     * SET maps to 1 and every other code maps to 2.
     */
    private int getTlvWLOperation(byte wlOp) {
        return wlOp == (byte) WLOperation.SET.ordinal() ? 1 : 2;
    }

    /**
     * The first record's slot id is used for the whole list, so records must not be empty.
     * DataSetOperationsTlvBuilder splits the records under maxTlvSize, and each non-null chunk is
     * paired with the same attribute section.
     */
    private List<TlvSectionObject> getWatchListTlvSections(WatchListDto wl, List<DataRecordDto> records, int operation) {
        int slotId = records.iterator().next().getSlotId();
        TlvSectionObject wlAttr = getWatchListAttributesTlv(wl, slotId, operation);
        DataSetOperationsTlvBuilder bld = new DataSetOperationsTlvBuilder(wl, slotId, records, maxTlvSize);
        List<TlvSectionObject> sections = new ArrayList<>();
        while (bld.hasNext()) {
            TlvObject<?> wlItems = bld.next();
            if (wlItems != null) {
                sections.add(new TlvSectionObject(209,
                        Arrays.asList(wlAttr, wlItems)));
            }
        }
        log.info("wl_op=" + operation + " wl_sections_cnt=" + sections.size() + " wl_records=" + records.size());
        return sections;
    }

    /**
     * Groups watch-list id, slot id and operation code, in that order.
     */
    private TlvSectionObject getWatchListAttributesTlv(WatchListDto wl, int slotId, int operation) {
        TlvObject<?> wlId = new UInt16TlvObject(211, wl.getId());
        TlvObject<?> wlSlotId = new UInt16TlvObject(226, slotId);
        TlvObject<?> wlOp = new UInt16TlvObject(212, operation);
        return new TlvSectionObject(210, wlId, wlSlotId, wlOp);
    }

    /**
     * Turns an empty record list into null so updateWatchList handles empty and missing data sets
     * the same way.
     */
    private List<DataRecordDto> getDataRecords(DataSetDto dataSet) {
        return CollectionUtils.isNotEmpty(dataSet.getDataRecords()) ? dataSet.getDataRecords() : null;
    }

    /**
     * Returns the first policy equal to the given one, or null when the module or its policy list
     * is missing or no policy matches.
     */
    private CronPolicyDto findCronPolicy(IConfigurableModule module, CronPolicyDto value) {
        if (module == null || module.getCronPolicies() == null) {
            return null;
        }
        for (CronPolicyDto p : module.getCronPolicies()) {
            if (value.equals(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Sequence number and return code are always present; action, data, oid and context follow in
     * that order, each only when non-null.
     */
    @Override
    public List<TlvObject<?>> stateResponse(int seqNum, int retCode, StateAction action, byte[] oid, byte[] data, Integer ctx) {
        List<TlvObject<?>> res = new ArrayList<>(6);
        res.add(new Int32TlvObject(370, seqNum));
        res.add(new Int32TlvObject(375, retCode));
        if (action != null) {
            res.add(new Int32TlvObject(373, action.getId()));
        }
        if (data != null) {
            res.add(new ByteArrayTlvObject(374, data));
        }
        if (oid != null) {
            res.add(new ByteArrayTlvObject(372, oid));
        }
        if (ctx != null) {
            res.add(new Int32TlvObject(376, ctx));
        }
        return res;
    }

    /**
     * Returns the input list itself when every entry is a server output, an empty list included.
     * Otherwise entries are ordered non-preview before preview, then by unsigned id; server
     * outputs are kept unchanged, disabled other entries are dropped, and enabled ones are mapped
     * through LogServerMapper and kept only if their LogServerKey is new. Because of this order, a
     * preview entry gives way to a non-preview one with the same key. The list must not be null.
     */
    public static List<LogServerDto> reduceLogServers(List<LogServerDto> logServers) {
        if (onlyServerOutputs(logServers)) {
            return logServers;
        }
        List<LogServerDto> result = new ArrayList<>(logServers.size());
        Set<LogServerKey> keys = new HashSet<>();
        logServers.stream().sorted((s1, s2) -> {
            boolean prev1 = LogServerType.isPreview(s1.getServerType());
            boolean prev2 = LogServerType.isPreview(s2.getServerType());
            // Long.compareUnsigned treats ids as unsigned, so an id of -1 sorts after every
            // non-negative id.
            return prev1 != prev2 ? (prev1 ? 1 : -1) : Long.compareUnsigned(s1.getId(), s2.getId());
        }).forEach(s -> {
            if (LogServerType.isServerOutput(s.getServerType())) {
                result.add(s);
            } else if (s.isEnabled()) {
                LogServerDto out = LogServerMapper.getCossLogServer(s);
                if (out != null) {
                    if (keys.add(new LogServerKey(out))) {
                        result.add(out);
                    }
                } else {
                    log.error("Unexpected log server type " + s);
                }
            }
        });
        return result;
    }

    private static boolean onlyServerOutputs(List<LogServerDto> logServers) {
        for (LogServerDto s : logServers) {
            if (!LogServerType.isServerOutput(s.getServerType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * With compareProps, a server output is located by equals and then must also match in
     * properties, with the first equal entry deciding. In every other case plain List.contains by
     * equals is used.
     */
    private static boolean containsLogServer(List<LogServerDto> servers, LogServerDto smpl, boolean compareProps) {
        if (compareProps && LogServerType.isServerOutput(smpl.getServerType())) {
            for (LogServerDto svr : servers) {
                if (svr.equals(smpl)) {
                    return svr.equalsProperties(smpl);
                }
            }
            return false;
        } else {
            return servers.contains(smpl);
        }
    }
}

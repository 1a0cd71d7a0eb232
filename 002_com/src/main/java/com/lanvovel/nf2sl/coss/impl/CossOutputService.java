/*
 * Sends requests to a remote server and turns its TLV-coded replies into module info, statistics,
 * SNMP OIDs and application log entries. Each public request takes the connection context lock and
 * checks the connection. It then wraps builder-made TLVs in the data records of one packet and
 * calls sendMessage, which opens a fresh channel through openConnection with retries, writes the
 * packet and reads one reply packet. Configuration and module commands share
 * processConfigUpdateResponse, which pairs each reply record with the request TLV at the same
 * index and saves every server message through appLogService; it restores the changed field of
 * configNew on the first error and throws when any message has a nonzero code. Watch list updates
 * add a reset fallback and a rollback to the old data set on top of that path.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.coss.AbstractCossIOService;
import com.lanvovel.nf2sl.coss.ConfigurationModificationException;
import com.lanvovel.nf2sl.coss.CossConnectException;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.coss.ITlvRequestBuilder;
import com.lanvovel.nf2sl.coss.ServerInfo;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.StateAction;
import com.lanvovel.nf2sl.coss.StatsType;
import com.lanvovel.nf2sl.coss.io.AsyncInputStream;
import com.lanvovel.nf2sl.coss.io.AsyncOutputStream;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ICossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.ICossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.LogServerTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.PceMessageDto;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.DeviceStatisticsItem;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.RuntimeStats;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.nf2sl.service.exception.ModuleException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.StatisticsException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Required;

//@formatter:off

public class CossOutputService extends AbstractCossIOService implements ICossOutputService {
	
	/**
	 * Service ID in device statistics records whose totals are counted as SNMP requests instead of
	 * adding to traffic total and rate.
	 */
	private static final int SNMP_SERVICE_ID = 5;
	
	/**
	 * Builds every request TLV list this class sends; each request method calls it without a null
	 * check, so it must be injected before any request.
	 */
	private ITlvRequestBuilder tlvRequestBuilder;
	/**
	 * Number of connect tries in openConnection; with zero or less the loop never runs and a bare
	 * CossConnectException is thrown.
	 */
	private int connectionAttempts = 3;
	/**
	 * Pause in milliseconds between failed connect tries; with the defaults, a server that never
	 * answers costs three connect timeouts and two one-second sleeps.
	 */
	private long intervalBetweenConnectionAttempts = 1000;

	@Required
	public void setTlvRequestBuilder(ITlvRequestBuilder tlvRequestBuilder) {
		this.tlvRequestBuilder = tlvRequestBuilder;
	}

	public void setConnectionAttempts(int connectionAttempts) {
		this.connectionAttempts = connectionAttempts;
	}

	public void setIntervalBetweenConnectionAttempts(long intervalBetweenConnectionAttempts) {
		this.intervalBetweenConnectionAttempts = intervalBetweenConnectionAttempts;
	}

	/**
	 * Returns an empty map instead of throwing when not connected or when the reply lacks a type 5
	 * record, so callers must read empty as nothing received. Each reply TLV becomes an entry
	 * keyed by its type ID, with its value rendered through getTlvStringValue; a repeated type ID
	 * keeps the last value.
	 */
	@Override
	public Map<Integer, String> requestStaticConfiguration() throws IOException {
		// The lock is held through sending and parsing and released in finally on every path,
		// including the early returns.
		connectionContext.lock();
		try {
			if(!connectionContext.isConnected()) {
				log.warn("NFO server is not connected, can't request static configuration.");
				return new HashMap<>();
			}
			
			log.debug("Sending static configuration request...");
			
			Packet request = connectionContext.createPacket();
	        // The request is a single type 4 record; the reply record of type 5 is then looked up
	        // with getUniqueDataRecord.
	        DataRecord recRequest = new DataRecord(4);
	        recRequest.setValue(tlvRequestBuilder.staticConfigurationReq());
	        request.setDataRecords(Collections.singletonList(recRequest));
			
			Packet response = sendMessage(request, connectionContext.getServer());
			DataRecord recResponse = getUniqueDataRecord(response, 5);
			Map<Integer, String> configMap = new HashMap<>();
			if(recResponse == null) {
				log.warn("Static configuration is not provided");
				return configMap;
			}
			
			@SuppressWarnings("unchecked")
			List<TlvObject<?>> recResponseValueList = (List<TlvObject<?>>)recResponse.getValue();
			for(TlvObject<?> obj : recResponseValueList) {
				// TLVs of type 26 are reported and left out of the map.
				if(obj.getTypeId() == 26) {
					log.warn("Unsupported TLV type: " + obj.getValue());
				} else {
					configMap.put(obj.getTypeId(), getTlvStringValue(obj));
				}
			}
			
			log.info("Static configuration received from: " + connectionContext.getServer().getPceId());
			
			return configMap;
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * Unlike requestStaticConfiguration, a missing connection or missing reply record throws here.
	 * Sections of types 38 and 39 feed the same policy module list, so a module ID seen in both
	 * ends up as one PolicyModule holding content and cron policies.
	 */
	@Override
	public ServerInfo requestServerInfo() throws IOException {
		connectionContext.lock();
		try {
			if(!connectionContext.isConnected()) {
				throw new UnexpectedServerStatusException("NFO server is not connected, modules info can't be requested.");
			}
			
			log.debug("Requesting loaded module information...");

			Packet request = connectionContext.createPacket();
	        DataRecord recRequest = new DataRecord(4);
	        recRequest.setValue(tlvRequestBuilder.serverInfoReq());
	        request.setDataRecords(Collections.singletonList(recRequest));
			
			Packet response = sendMessage(request, connectionContext.getServer());
			
			DataRecord recResponse = getUniqueDataRecord(response, 5);
			if(recResponse == null) {
				throw new ModuleException("Module information is not provided");
			}
			
			List<PolicyModule> pModules = new LinkedList<>();
			List<ConverterModule> cModules = new LinkedList<>();
			List<LogServerDto> logServers = new LinkedList<>();
			for(TlvObject<?> tlv : recResponse.getValue()) {
				// Non-section TLVs are skipped with a warning because their children can't be
				// walked.
				if(!(tlv instanceof TlvSectionObject)) {
					log.warn("Unexpected module info tlv: " + tlv.getClass().getName());
					continue;
				}
				
				TlvSectionObject section = (TlvSectionObject)tlv;
				switch(section.getTypeId()) {
				case 38 :
					for(TlvObject<?> pInfo : section.getValue()) {
						extractContentPolicyFromTlv(pInfo, pModules);
					}
					break;
				case 39 :
					for(TlvObject<?> cInfo : section.getValue()) {
						extractCronPolicyFromTlv(cInfo, pModules);
					}
					break;
				case 42 :			
					for(TlvObject<?> cInfo : section.getValue()) {
						extractConverterModuleFromTlv(cInfo, cModules);
					}
					break;
				case 43 :
					for(TlvObject<?> logSrvInfo : section.getValue()) {
						extractLogServerFromTlv(logSrvInfo, logServers);
					}
					break;
				default: 
					log.warn("Unexpected module info section: " + section.getTypeId());
				}
			}
			
			return new ServerInfo(pModules, cModules, logServers);
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * The policy joins its module as soon as type 302 appears and is still filled by TLVs that
	 * follow, because the module's list holds the same object. A section with no 302 builds a
	 * policy that is dropped, and two 302 entries add it twice.
	 */
	private void extractContentPolicyFromTlv(TlvObject<?> pInfo, List<PolicyModule> modules) {
		if(pInfo.getTypeId() != 300) {
			log.warn("Unexpected content policy info section: " + pInfo.getTypeId());
			return;
		}
		
		ContentPolicyDto policy = new ContentPolicyDto();
		for(TlvObject<?> tlv : ((TlvSectionObject)pInfo).getValue()) {
			switch(tlv.getTypeId()) {
			case 301 :
				byte[] fp = (byte[])tlv.getValue();
				policy.setFingerprint(ByteUtils.byteArrayToString(fp));
				break;
			case 302 :
				// Numeric values go through Number so any integral TLV class is accepted; intValue
				// truncates wider values.
				int moduleId = ((Number)tlv.getValue()).intValue();
				PolicyModule module = getPolicyModule(modules, moduleId);
				if(module.getContentPolicies() == null) {
					module.setContentPolicies(new ArrayList<>());
				}
				module.getContentPolicies().add(policy);
				break;
			case 303 :
				policy.setId(((Number)tlv.getValue()).intValue());
				break;
			case 304 :
				policy.setPriority(((Number)tlv.getValue()).intValue());
				break;
			case 305 :
				policy.setName((String)tlv.getValue());
				break;
			default: 
				log.warn("Unexpected content policy info tlv: " + tlv.getTypeId());
			}
		}
	}
	
	/**
	 * Works like extractContentPolicyFromTlv: the policy joins its module on type 311 and later
	 * fields still reach it; types 313 to 315 are accepted without being stored.
	 */
	private void extractCronPolicyFromTlv(TlvObject<?> kInfo, List<PolicyModule> modules) {
		if(kInfo.getTypeId() != 310) {
			log.warn("Unexpected cron policy info section: " + kInfo.getTypeId());
			return;
		}
		
		CronPolicyDto policy = new CronPolicyDto();
		for(TlvObject<?> tlv : ((TlvSectionObject)kInfo).getValue()) {
			switch(tlv.getTypeId()) {
			case 311 :
				int moduleId = ((Number)tlv.getValue()).intValue();
				PolicyModule module = getPolicyModule(modules, moduleId);
				if(module.getCronPolicies() == null) {
					module.setCronPolicies(new ArrayList<>());
				}
				module.getCronPolicies().add(policy);
				break;
			case 312 :
				policy.setId(((Number)tlv.getValue()).intValue());
				break;
			case 316 :
				policy.setInterval(((Number)tlv.getValue()).intValue());
				break;
			case 317 :
				policy.setName((String)tlv.getValue());
				break;
			case 313 :
			case 314 :
			case 315 :
				// known but ignored
				break;
			default: 
				log.warn("Unexpected cron policy info tlv: " + tlv.getTypeId());
			}
		}
	}
	
	/**
	 * Unlike the policy parsers, the module is appended after all children are read, even when ID,
	 * name or fingerprint were absent.
	 */
	private void extractConverterModuleFromTlv(TlvObject<?> cInfo, List<ConverterModule> modules) {
		if(cInfo.getTypeId() != 318) {
			log.warn("Unexpected converter info section: " + cInfo.getTypeId());
			return;
		}
		
		ConverterModule module = new ConverterModule();
		for(TlvObject<?> tlv : ((TlvSectionObject)cInfo).getValue()) {
			switch(tlv.getTypeId()) {
			case 319 :
				byte[] fp = (byte[])tlv.getValue();
				module.setFingerprint(ByteUtils.byteArrayToString(fp));
				break;
			case 320 :
				module.setModuleId(((Number)tlv.getValue()).intValue());
				break;
			case 321 :
				module.setName((String)tlv.getValue());
				break;
			default: 
				log.warn("Unexpected converter module info tlv: " + tlv.getTypeId());
			}
		}
		
		modules.add(module);
	}
	
	/**
	 * Linear search by module ID; when none matches, a new PolicyModule with only that ID is
	 * appended, so later calls with the same ID return it. Example: IDs 3 then 3 give one module;
	 * 3 then 4 give two.
	 */
	private PolicyModule getPolicyModule(List<PolicyModule> modules, int moduleId) {
		for(PolicyModule m : modules) {
			if(m.getModuleId() == moduleId) {
				return m;
			}
		}
		
		PolicyModule module = new PolicyModule();
		module.setModuleId(moduleId);
		modules.add(module);
		return module;
	}
	
	/**
	 * Only the first type 323 child is taken, marked enabled and added; the loop then stops, so
	 * later children are neither read nor warned about.
	 */
	private void extractLogServerFromTlv(TlvObject<?> logSrvInfo, List<LogServerDto> logServers) {
		if(logSrvInfo.getTypeId() != 322) {
			log.warn("Unexpected log server section: " + logSrvInfo.getTypeId());
			return;
		}
		
		for(TlvObject<?> tlv : ((TlvSectionObject)logSrvInfo).getValue()) {
			if(tlv.getTypeId() == 323) {
				LogServerDto logSrv = (LogServerDto)tlv.getValue();
				logSrv.setEnabled(true);
				logServers.add(logSrv);
				break;
			} else {
				log.warn("Unexpected log server info tlv: " + tlv.getTypeId());
			}
		}
	}

	/**
	 * Returns an empty RuntimeStats when not connected or when the reply record has no TLVs. It
	 * throws StatisticsException when the record is absent, or when it is empty and COMMON was
	 * among the requested types. Top-level type 41 gives named counters and type 58 gives
	 * per-device counters keyed by IP text; other types are ignored without a warning.
	 */
	@Override
	public RuntimeStats requestConfigRuntimeStatistics(StatsType... types) throws IOException {
		connectionContext.lock();
		try {
			if (!connectionContext.isConnected()) {
				log.warn("NFO server is not connected, can't request runtime statistics for types: "
						+ Arrays.toString(types));
				return new RuntimeStats();
			}

			if (log.isTraceEnabled()) {
				log.trace("Requesting runtime statistics for types: " + Arrays.toString(types));
			}

			// Build request
			Packet request = connectionContext.createPacket();
			DataRecord recRequest = new DataRecord(4);
			recRequest.setValue(tlvRequestBuilder.runtimeStatisticsReq(types));
			request.setDataRecords(Collections.singletonList(recRequest));

			// Send and parse response
			Packet response = sendMessage(request, connectionContext.getServer());
			DataRecord record = getUniqueDataRecord(response, 5);

			// Basic presence checks
			if (record == null) {
				throw new StatisticsException("Runtime statistics is not provided by the server.");
			}

			// If COMMON was requested, an empty response is an error
			if (record.getValue().isEmpty()
					&& Arrays.stream(types).anyMatch(t -> t == StatsType.COMMON)) {
				throw new StatisticsException("Runtime statistics is not provided by the server.");
			}

			// Accumulators
			final List<StatisticsItem<Long>> common = new ArrayList<>();
			final Map<String, DeviceStatisticsItem> devices = new HashMap<>();

			@SuppressWarnings("unchecked")
			List<? extends TlvObject<?>> tlvs = (List<? extends TlvObject<?>>) record.getValue();
			// An empty record reaches this point only when COMMON wasn't requested, and yields an
			// empty result instead of an error.
			if (tlvs == null || tlvs.isEmpty()) {
				log.warn("Config response contains no TLVs.");
				return new RuntimeStats();
			}

			// Process top-level TLVs
			for (TlvObject<?> tlv : tlvs) {
				if (tlv == null) {
					continue;
				}
				switch (tlv.getTypeId()) {
					case 41 -> {
						// A type 41 TLV that isn't a section is skipped; inside it only type 350
						// sections are read, each giving a description (351) and value (352) pair,
						// where a repeated child type keeps the last one.
						if (!(tlv instanceof TlvSectionObject section)) {
							break;
						}
						for (TlvObject<?> inner : section.getValue()) {
							if (!(inner instanceof TlvSectionObject) || inner.getTypeId() != 350) {
								continue;
							}
							// Reassigning section doesn't disturb the outer loop, whose iterator
							// was already taken from the original section.
							section = (TlvSectionObject) inner;

							TlvObject<?> descrTlv = null;
							TlvObject<?> valueTlv = null;
							for (TlvObject<?> it : section.getValue()) {
								switch (it.getTypeId()) {
									case 351 -> descrTlv = it;
									case 352 -> valueTlv = it;
									default -> log.warn("Unexpected stats info tlv: " + it.getTypeId());
								}
							}

							// Pairs missing either part, or with a null value, are dropped with a
							// warning.
							if (isNullTlvValue(descrTlv) || isNullTlvValue(valueTlv)) {
								log.warn("Null statistics values");
								continue;
							}
							// Only Long values are kept; an Integer or other number is logged, not
							// converted.
							if (valueTlv.getValue() instanceof Long) {
								common.add(new StatisticsItem<>(
										descrTlv.getValue().toString(),
										(Long) valueTlv.getValue()));
							} else {
								log.warn("Unexpected statistics value type: "
										+ valueTlv.getClass().getName());
							}
						}
					}

					case 58 -> {
						// Device statistics: records of 36 bytes:
						// [0..3]   service_id
						// [4..19]  ip key (16 bytes)
						// [20..27] total
						// [28..35] rate
						Object val = tlv.getValue();
						if (!(val instanceof byte[] payload)) {
							break;
						}

						// Fields are read big-endian at absolute offsets, so the buffer position
						// never moves.
						ByteBuffer bb = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
						// Only whole 36-byte records are read. Example: an 80-byte payload gives
						// records at offsets 0 and 36, and its last 8 bytes are ignored.
						for (int offset = 0; offset + 36 <= payload.length; offset += 36) {
							final int svcId = bb.getInt(offset);
							// The loop bound keeps at least 36 bytes from offset, so ipKeyToString
							// always finds its 16 bytes here.
							final String ipStr = ipKeyToString(payload, offset + 4);
							long total = bb.getLong(offset + 20);
							long rate = bb.getLong(offset + 28);

							// Records with the same IP text are merged. Service ID 5 adds its
							// total to the SNMP request count and ignores rate, while any other ID
							// adds to total and rate. Example: two records for one IP with totals
							// 10 and 7 on services 1 and 2 give total 17.
							devices.compute(ipStr, (k, v) -> {
								if (v == null) {
									v = new DeviceStatisticsItem(ipStr);
								}
								if (svcId == SNMP_SERVICE_ID) {
									v.setSnmpRequests(v.getSnmpRequests() + total);
								} else {
									v.setTotal(v.getTotal() + total);
									v.setRate(v.getRate() + rate);
								}
								return v;
							});
						}
					}
				}
			}

			// An empty result is only logged and is still returned.
			if (common.isEmpty() && devices.isEmpty()) {
				log.warn("Runtime statistics is empty.");
			}

			return new RuntimeStats(common, devices);
		} finally {
			connectionContext.unlock();
		}
	}

	/** Map a 16-byte IP key to its canonical IP string. */
	private static String ipKeyToString(byte[] bytes, int offset) throws UnknownHostException {
		// Needs 16 bytes from offset; a null array or shorter remainder is reported as
		// UnknownHostException, the same type getByAddress declares.
		if (bytes == null || (bytes.length - offset) < 16) {
			throw new UnknownHostException("Bad ip key at offset " + offset);
		}
		byte[] arr = Arrays.copyOfRange(bytes, offset, offset + 16);
		return InetAddresses.toAddrString(InetAddress.getByAddress(arr));
	}

	@Override
	public void updateLicense(License lic) throws IOException {
		// Null configurations mean a rejected license change never reaches restoreConfiguration;
		// server errors still raise ConfigurationModificationException from processServerMessages.
		updateConfiguration(tlvRequestBuilder.licenseInfoReq(lic), null, null);
	}

	@Override
	public void updateConfiguration(Configuration configOld, Configuration configNew) throws IOException, ConfigurationModificationException {
		// Passing both configurations lets processResponseDataRecord undo a rejected field in
		// configNew through restoreConfiguration.
		updateConfiguration(tlvRequestBuilder.updateConfigurationReq(configOld, configNew), configOld, configNew);
	}
	
	@Override
	public void updateLogServers(List<LogServerDto> logServersOld, List<LogServerDto> logServersNew) throws IOException, ConfigurationModificationException {
		// The lists are wrapped in new Configuration objects only so restoreConfiguration has log
		// server lists to edit on error; nothing else is set on them.
		List<TlvObject<?>> tlvList = tlvRequestBuilder.updateLogServersReq(logServersOld, logServersNew, false);
		Configuration configOld = new Configuration();
		Configuration configNew = new Configuration();
		configOld.setLogServers(logServersOld);
		configNew.setLogServers(logServersNew);
		
		updateConfiguration(tlvList, configOld, configNew);
	}
	
	/**
	 * Not connected and an empty TLV list both return quietly without sending; otherwise one
	 * packet carries every TLV and its reply is checked under the same lock hold.
	 */
	private void updateConfiguration(List<TlvObject<?>> tlvList, Configuration configOld, Configuration configNew) throws IOException {
		connectionContext.lock();
		try {
			if (!connectionContext.isConnected()) {
				log.warn("NFO server is not connected, can't update configuration.");
				return;
			}

			if (tlvList.isEmpty()) {
				log.info("Configuration is not changed, don't notify PCE");
				return;
			}

			log.debug("Sending update configuration request...");
			Packet response = sendUpdateConfiguration(tlvList);
			processConfigUpdateResponse(response, tlvList, configOld, configNew);
		} finally {
			connectionContext.unlock();
		}
	}
	
	private Packet sendUpdateConfiguration(List<TlvObject<?>> tlvList) throws IOException {
		Packet request = connectionContext.createPacket();
		// Each TLV gets its own type 6 record so reply records can be matched to request TLVs by
		// index. Example: three changed settings give three records, and the reply must contain
		// exactly three.
		List<DataRecord> recordsList = new ArrayList<>(tlvList.size());
		for(TlvObject<?> tlv : tlvList) {
			DataRecord rec = new DataRecord(6);
			rec.setValue(Collections.singletonList(tlv));
			recordsList.add(rec);
		}
        request.setDataRecords(recordsList);
		
        return sendMessage(request, connectionContext.getServer());
	}
	
	/**
	 * Each of these module commands sends one builder-made TLV through sendModuleCommand, which
	 * skips sending when not connected and throws ConfigurationModificationException if the server
	 * reports a nonzero code.
	 */
	@Override
	public void loadConverterModule(ConverterModule module) throws IOException {
		sendModuleCommand(tlvRequestBuilder.converterModuleLoadReq(module));
	}
	
	@Override
	public void loadPolicyModule(IConfigurableModule module) throws IOException {
		sendModuleCommand(tlvRequestBuilder.policyModuleLoadReq(module));
	}

	@Override
	public void unloadConverterModule(ConverterModule module) throws IOException {
		sendModuleCommand(tlvRequestBuilder.converterModuleUnloadReq(module));
	}
	
	@Override
	public void unloadPolicyModule(IConfigurableModule module) throws IOException {
		sendModuleCommand(tlvRequestBuilder.policyModuleUnloadReq(module));
	}
	
	@Override
	public void updateModule(IConfigurableModule moduleOld, IConfigurableModule moduleNew) throws IOException {
		sendModuleCommand(tlvRequestBuilder.moduleUpdateReq(moduleOld, moduleNew));
	}
	
	/**
	 * Chooses between an incremental update and a full reset, then falls back on failure. Without
	 * force, a new data set with records gets an update list, two empty sets send nothing, and an
	 * emptied set is reset; with force, the reset is always sent. A failed update or reset is
	 * retried as a reset, and a failed retry rolls back only when either failure was flagged as
	 * needing it.
	 */
	@Override
	public void updateModuleWatchList(IConfigurableModule module, DataSetDto dataSetOld, WatchListDto wlNew, boolean force) throws IOException {
		if(wlNew == null) {
			throw new IllegalArgumentException("Watch list instance is not provided for module: " + module);
		}
		
		// The fallback name keeps progress messages readable when the watch list has no name.
		String name = wlNew.getName() != null ? wlNew.getName() : "data set";
		appLogService.sendUploadProgress(UploadState.SVR_SEND, "ds.progress.send", name);
		
		try {
			if(hasDataRecords(wlNew.getDataSet()) && !force) {
				sendModuleCommands(tlvRequestBuilder.moduleUpdateWatchListReq(module, dataSetOld, wlNew));
			} else if(!hasDataRecords(dataSetOld) && !force){
				log.debug("New and old data sets are empty");
			} else {
				sendModuleCommands(tlvRequestBuilder.moduleResetWatchListReq(module, wlNew));
			}
		} catch(ConfigurationModificationException e) {
			log.warn(name + ": Watch list update failed, reset it: " + e);
			appLogService.sendUploadProgress(UploadState.SVR_SEND, "ds.progress.reset", name);
			try {
				sendModuleCommands(tlvRequestBuilder.moduleResetWatchListReq(module, wlNew));
			} catch(ConfigurationModificationException e2) {
				// sendModuleCommands flags a failure as needing rollback only when a command after
				// the first failed; if neither failure carries the flag, the reset error is
				// rethrown as is.
				if(!e2.isRollbackRequired() && !e.isRollbackRequired()) {
					throw e2;
				}
				
				log.warn(name + ": Watch list reset failed, rollback: " + e2);
				appLogService.sendUploadProgress(UploadState.SVR_SEND, "ds.progress.rollback", name);
				
				// Rollback
				DataSetDto dsBak = wlNew.getDataSet();
				try {
					wlNew.setDataSet(dataSetOld);
					sendModuleCommands(tlvRequestBuilder.moduleResetWatchListReq(module, wlNew));
					log.info(name + ": watch list rollback success");
					// Even a successful rollback ends with the reset error, so the caller learns
					// the new watch list wasn't applied; a failing rollback propagates its own
					// exception instead.
					throw e2;
				} finally {
					wlNew.setDataSet(dsBak);
				}
			}
		}
	}
	
	/**
	 * A null data set and a null or empty record list both count as having no records.
	 */
	private static boolean hasDataRecords(DataSetDto ds) {
		return ds != null && CollectionUtils.isNotEmpty(ds.getDataRecords());
	}
	
	@Override
	public void sendWatchListOps(IConfigurableModule module, WatchListDto wl, List<DataSetOpsDto> operations) throws IOException {
		sendModuleCommand(tlvRequestBuilder.watchListOpsReq(module, wl, operations));
	}
	
	@Override
	public void setContentPoliciesRank(List<ContentPolicyRank> policies) throws IOException {
		// A null or empty list, or a null command from the builder, sends nothing and only logs a
		// warning.
		if(CollectionUtils.isEmpty(policies)) {
			log.warn("SET_POLICY_RANK command is not sent due to list of policies is empty.");
			return;
		}
		TlvObject<?> prioritiesCmd = tlvRequestBuilder.contentPoliciesPrioritiesReq(policies);
		if(prioritiesCmd != null) {
			sendModuleCommand(prioritiesCmd);
		} else {
			log.warn("SET_POLICY_RANK command is not sent due to all modules are disabled.");
		}
	}
	
	/**
	 * Sends commands in order under one hold of the lock and stops at the first failure. The
	 * failure is flagged as needing rollback when its index is above 0, since earlier commands
	 * were already accepted. Example: with three commands, a failure at index 0 is thrown
	 * unflagged, one at index 2 flagged.
	 */
	private void sendModuleCommands(List<TlvObject<?>> cmdList) throws IOException {
		connectionContext.lock();
		try {
			for(int i = 0; i < cmdList.size(); ++i) {
				try {
					sendModuleCommand(cmdList.get(i));
				} catch(ConfigurationModificationException e) {
					log.warn("Module configuration failed, command " + i + " of " + cmdList.size());
					if(i > 0) {
						e.setRollbackRequired(true);
					}
					throw e;
				}
			}
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * A null command is a caller error, but a lost connection is only logged, so callers see no
	 * exception and sendModuleCommands moves on to the next command.
	 */
	private void sendModuleCommand(TlvObject<?> cmd) throws IOException {
		if(cmd == null) {
			throw new IllegalArgumentException("Request command isn't provided");
		}
			
		connectionContext.lock();
		try {
			if(!connectionContext.isConnected()) {
				log.warn("NFO server is not connected, can't send module command.");
				return;
			}

			Packet request = connectionContext.createPacket();
			List<TlvObject<?>> cmdList = Collections.singletonList(cmd);
			// One type 6 record with one TLV, matching the one-to-one pairing that
			// processConfigUpdateResponse checks.
			DataRecord recRec = new DataRecord(6, cmdList);
			request.setDataRecords(Collections.singletonList(recRec));
			
			Packet response = sendMessage(request, connectionContext.getServer());
			processConfigUpdateResponse(response, cmdList, null, null);
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * The reply record count must equal the request TLV count, else
	 * ConfigurationModificationException is thrown before anything is logged. Records are
	 * processed in order against the TLV at the same index, all with one shared timestamp, and
	 * their messages go together to processServerMessages.
	 */
	private void processConfigUpdateResponse(Packet respPkt, List<TlvObject<?>> reqList, Configuration configOld, Configuration configNew) {
		List<DataRecord> respRecords = respPkt.getDataRecords();
		if(respRecords.size() != reqList.size()) {
			throw new ConfigurationModificationException("Unexpected response data records count: " + respRecords.size());
		}
		
		final Date currentTime = new Date();
		List<ApplicationLogDto> messages = new ArrayList<>(respRecords.size());
		for(int i = 0; i < respRecords.size(); ++i) {
			List<ApplicationLogDto> recMsgs = processResponseDataRecord(respRecords.get(i), reqList.get(i), configOld, configNew, currentTime);
			messages.addAll(recMsgs);
		}
		
		processServerMessages(messages);
	}
	
	/**
	 * A null or empty record, or a record type other than 7, becomes a single warning entry
	 * instead of an exception. Otherwise TLVs are fed to the EventState machine, and each time it
	 * returns to CODE one PceMessageDto is complete.
	 */
	private List<ApplicationLogDto> processResponseDataRecord(DataRecord recResp, TlvObject<?> reqTlv, Configuration configOld, Configuration configNew, Date currentTime) {
		if(recResp == null || ((List<?>)recResp.getValue()).isEmpty()) {
			return Collections.singletonList(new ControllerLogDto(LogLevel.WARNING, "Empty response from the NFO server"));
		} else if(recResp.getTypeId() != 7) {
			return Collections.singletonList(new ControllerLogDto(LogLevel.WARNING, "Unexpected NFO server response: data record type: " + recResp.getTypeId()));
		} else {
			List<ApplicationLogDto> messages = new ArrayList<>(1);
			EventState state = EventState.CODE;
			PceMessageDto msg = null;
			boolean configRestored = false;
			for(TlvObject<?> tlv : ((List<TlvObject<?>>)recResp.getValue())) {
				if(msg == null) {
					msg = new PceMessageDto();
					msg.setDate(currentTime);
				}
				
				state = state.process(tlv, msg);
				
				if(state == EventState.CODE) { // A single message processed
					// Only the first message with a nonzero code in a record restores configNew,
					// and only when both configurations were passed; its text gets the request TLV
					// appended so the log shows which setting failed.
					if(msg.getCode() != 0 && configOld != null && configNew != null && !configRestored) {
						msg.setMessage(msg.getMessage() + " (" + getTlvStringValue(reqTlv) + ")");
						restoreConfiguration(configOld, configNew, reqTlv);
						configRestored = true;
					}
					messages.add(msg);
					msg = null;
				}
			}
			
			// Fields left after the last TLV form an unfinished message; it is logged, never
			// added, unless the machine stopped in SUCCESS_CODE.
			if(msg != null && state != EventState.SUCCESS_CODE) {
				log.warn("Unexpected end of error messages: " + msg);
			}
			
			return messages;
		}
	}
	
	/**
	 * Every message is saved to the application log first; the exception listing those with a
	 * nonzero code is thrown only after all are saved, so failures never drop successful entries.
	 */
	private void processServerMessages(List<ApplicationLogDto> messages) {
		if(!messages.isEmpty()){
			List<ApplicationLogDto> errors = new ArrayList<>(messages.size());
			for(ApplicationLogDto msg : messages) {
				if(msg.getCode() != 0) {
					errors.add(msg);
				}
				
				appLogService.saveAppLog(msg);
			}
			
			if(!errors.isEmpty()) {
				throw new ConfigurationModificationException(errors);
			}
		}
	}
	
	/**
	 * Copies the old value of the field changed by the failed request TLV back into configNew,
	 * chosen by the TLV's type ID. Types 9 and 10 edit the log server list instead: 9 removes the
	 * server held in the section's first child, and 10 adds back the server the TLV carries. Other
	 * types are only logged.
	 */
	private void restoreConfiguration(Configuration configOld, Configuration configNew, TlvObject<?> reqTlv) {
		switch(reqTlv.getTypeId()) {
		case 7 : 
			// A clone is stored so configNew doesn't share the object held by configOld.
			configNew.setNfSrcId(configOld.getNfSrcId().clone());
			break;
		case 8 :
			configNew.setStatLogInterval(configOld.getStatLogInterval());
			break;
		case 9 :
			LogServerDto svr = ((LogServerTlvObject)((TlvSectionObject)reqTlv).getValue().get(0)).getValue();
			configNew.getLogServers().remove(svr);
			break;
		case 10 :
			configNew.getLogServers().add(((LogServerTlvObject)reqTlv).getValue());
			break;
		case 15 :
			configNew.setSyslogHdrFormatFlags(configOld.getSyslogHdrFormatFlags());
			break;
		case 24 :
			configNew.setTracingLevel(configOld.getTracingLevel());
			break;
		case 33 :
			configNew.setDefaultConverterFlags(configOld.getDefaultConverterFlags());
			break;
		case 56 :
			configNew.setJsonFormatFlags(configOld.getJsonFormatFlags());
			break;
		default:
			log.warn("Can't rollback config, unexpected tlv type: " + reqTlv.getTypeId());
		}
	}

	/**
	 * Unlike the configuration calls, a missing connection throws here. A reply counts as alive
	 * only with one type 19 TLV equal to the sent counter plus one. Example: sending 41 expects
	 * 42; a reply of 50 returns false and stores 50 as the context counter.
	 */
	@Override
	public boolean isAlive() throws IOException, UnexpectedServerStatusException {
		connectionContext.lock();
		try {
			if (!connectionContext.isConnected()) {
				throw new UnexpectedServerStatusException("NFO server is not connected, can't send keep alive message.");
			}
	
			Packet request = connectionContext.createPacket();
	        DataRecord recRequest = new DataRecord(10);
	
	        log.trace("Sending keep alive request...");
	
	        int keepAliveCounter = connectionContext.getAndIncrementKeepAliveCounter();
	        recRequest.setValue(tlvRequestBuilder.keepAliveRequest(keepAliveCounter));
	        request.setDataRecords(Collections.singletonList(recRequest));
	
			Packet response = sendMessage(request, connectionContext.getServer());
			
			DataRecord recResponse = getUniqueDataRecord(response, 11);
			if(recResponse == null) {
				log.warn("Keep alive response is not provided");
				return false;
			}
			
			// Any other TLV count returns false before the cast below, so an empty list never
			// reaches get(0).
			if(((List<?>)recResponse.getValue()).size() != 1) {
				log.warn("Unexpected keep alive response tlv count: " + ((List<?>)recResponse.getValue()).size());
				return false;
			}
			
			@SuppressWarnings("unchecked")
			Int32TlvObject tlv = (Int32TlvObject)((List<Int32TlvObject>)recResponse.getValue()).get(0);
			if(tlv.getTypeId() != 19) {
				log.warn("Unexpected keep alive response tlv: " + tlv.getTypeId());
				return false;
			}
			
			if(tlv.getValue() == (keepAliveCounter + 1)) {
				return true;
			} else {
				log.warn("Unexpected keepAlive counter: " + tlv.getValue());
				connectionContext.setKeepAliveCounter(tlv.getValue());
				return false;
			}
		} finally {
			connectionContext.unlock();
		}
	}

	/**
	 * Throws when not connected, when the type 15 reply doesn't hold exactly one TLV, or when that
	 * TLV, cast to a section, has no children. Children of type 380 become SnmpOidDto entries;
	 * other types are logged and skipped.
	 */
	@Override
	public List<SnmpOidDto> requestOIDs() throws IOException, ServiceException, UnexpectedServerStatusException {
		connectionContext.lock();
		try {
			if(!connectionContext.isConnected()) {
				throw new UnexpectedServerStatusException("NFO server is not started, SNMP OIDs can't be requested.");
			}
			
			log.debug("Sending SNMP OIDs request...");
			
			Packet request = connectionContext.createPacket();
			DataRecord recRequest = new DataRecord(14);
			recRequest.setValue(tlvRequestBuilder.snmpOIDsInfoReq());
			request.setDataRecords(Collections.singletonList(recRequest));
			
			Packet response = sendMessage(request, connectionContext.getServer());
			DataRecord rec = getUniqueDataRecord(response, 15);
			if(rec == null || rec.getValue().size() != 1) {
				throw new ServiceException("SNMP OIDs unexpected response");
			}
			
			TlvSectionObject snmpOIDs = (TlvSectionObject)rec.getValue().get(0);
			if(CollectionUtils.isEmpty(snmpOIDs.getValue())) {
				throw new ServiceException("SNMP OIDs aren't provided");
			}
			
			List<SnmpOidDto> oidList = new ArrayList<>(rec.getValue().size());
			for(TlvObject<?> obj : snmpOIDs.getValue()) {
				if(obj.getTypeId() == 380) {
					TlvSectionObject section = (TlvSectionObject)obj;
					oidList.add(getSnmpOidDto(section));
				} else {
					log.warn("Unsupported SNMP OID TLV type: " + obj.getTypeId());
				}
			}
			
			log.info("SNMP OIDs received from: " + connectionContext.getServer().getPceId());
			
			return oidList;
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * Reads six children by position, each checked by getTlvValue against its type ID from 381 to
	 * 386; fewer than six throws, and extra children are ignored. An empty augments string leaves
	 * that field unset.
	 */
	private SnmpOidDto getSnmpOidDto(TlvSectionObject section) {
		SnmpOidDto dto = new SnmpOidDto();
		if(section.getValue().size() < 6) {
			throw new ServiceException("Unexpected SNMP OID data record format");
		}
		String oid = getTlvValue(381, section.getValue().get(0));
		dto.setOid(ASCIIUtils.encode(oid));
		dto.setType(getTlvValue(382, section.getValue().get(1)));
		dto.setFlags(getTlvValue(383, section.getValue().get(2)));
		dto.setName(getTlvValue(384, section.getValue().get(3)));
		dto.setAccess(getTlvValue(385, section.getValue().get(4)));
		String augments = getTlvValue(386, section.getValue().get(5));
		if(StringUtils.isNotEmpty(augments)) {
			dto.setAugments(ASCIIUtils.encode(augments));
		}
		return dto;
	}
	
	/**
	 * The type ID is checked but the value cast is unchecked, so a value of the wrong class fails
	 * with ClassCastException where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	private <E> E getTlvValue(int expectedTypeId, TlvObject<?> tlv) {
		if(tlv.getTypeId() != expectedTypeId) {
			throw new ServiceException("Unexpected SNMP OID tlv type:" + tlv.getTypeId());
		}
		return (E)tlv.getValue();
	}
	
	/**
	 * Sends one type 13 record and ignores the reply packet. It checks the server reference and
	 * STOPPED state instead of isConnected, and takes no connection context lock.
	 */
	@Override
	public void sendModuleState(int seqNum,
								int retCode, 
								StateAction action,
                                byte[] oid, 
                                byte[] data, 
                                Integer ctx) throws IOException {
		IPceServer svr = connectionContext.getServer();
		if(svr == null || connectionContext.getServerState() == ServerState.STOPPED) {
			log.warn("Server is not connected, can't send state response");
			return;
		}
		
		log.debug("Sending module state...");
		Packet stateRes = connectionContext.createPacket();
		DataRecord rec = new DataRecord(13);
		rec.setValue(tlvRequestBuilder.stateResponse(seqNum, retCode, action, oid, data, ctx));
		stateRes.setDataRecords(Collections.singletonList(rec));
		sendMessage(stateRes, svr);
	}
	
	/**
	 * Each message uses its own channel, opened by openConnection and closed by try-with-resources
	 * after one packet is written and one is read back.
	 */
	protected Packet sendMessage(Packet packet, IPceServer server) throws IOException {
		try(AsynchronousSocketChannel s = openConnection(server)) {
			
			// A zero or negative length is rejected before anything is written.
			if(packet.getLength() <= 0) {
				throw new IllegalArgumentException("Invalid packet length: " + packet.getLength());
			}
			
			// Extra read timeout: 30 seconds per 64 MB of request
			int additionalTimeout = (int)(packet.getLength() / (64 * 1024 * 1024))
					* 60000 / 2;
								
			// The extra timeout above counts only whole 64 MB blocks because of integer division:
			// a 150 MB packet gives 2 blocks and 60000 ms extra, a 63 MB packet none.
			int bufSize = getOutputBufSize(packet);
			ICossMessageSerializer serializer = newMessageSerializer(
					new AsyncOutputStream(s, bufSize, cossConnection.getConnectionTimeout()));
			serializer.writePacket(packet);
			
			// Reading starts only after writePacket returns, with an 8192-byte buffer and the
			// connection timeout plus the extra time.
			ICossMessageDeserializer deserializer = newMessageDeserializer(
					new AsyncInputStream(s, 
										 8192, 
										 cossConnection.getConnectionTimeout() + additionalTimeout));
			Packet response = deserializer.readPacket();
			if(response == null) {
				throw new IOException("Server doesn't respond");
			}
		
			return response;
		}
	}
	
	/**
	 * Tries to connect up to connectionAttempts times, sleeping intervalBetweenConnectionAttempts
	 * between failures. Interruption during connect becomes CossConnectException and during the
	 * pause NfiException; the last failure's message is carried in a CossConnectException.
	 * Example: with the defaults, a refused server gives two warnings, two 1000 ms pauses, then
	 * the exception.
	 */
	private AsynchronousSocketChannel openConnection(IPceServer server) throws IOException {
		if(log.isTraceEnabled()) {
			log.trace("Connecting to " + server.getSocketAddress() + " ...");
		}
		
		AsynchronousSocketChannel s = null;
		Future<Void> connectionFuture = null;
		
		for(int i = 1; i <= connectionAttempts; ++i) {
			try {
				s = AsynchronousSocketChannel.open();
				s.setOption(StandardSocketOptions.SO_REUSEADDR, true);
				connectionFuture = s.connect(server.getSocketAddress());
				// Waiting on the future bounds each try by the connection timeout; a timeout lands
				// in the retry branch.
				connectionFuture.get(cossConnection.getConnectionTimeout(), TimeUnit.MILLISECONDS);
				break;
			} catch (InterruptedException e) {
				IOUtils.closeQuietly(s);
				throw new CossConnectException("Connection interrupted", e);
			} catch (ExecutionException | TimeoutException | IOException e) {
				// The failed channel is closed before retrying, so every try opens a fresh one.
				IOUtils.closeQuietly(s);
				if(i == connectionAttempts) {
					String msg = e.getMessage() != null ? e.getMessage() : e.toString();
					throw new CossConnectException(msg, e);
				} else {
					log.warn("Attempt " + i + ": connection failed: " + e);
					try {
						Thread.sleep(intervalBetweenConnectionAttempts);
					} catch (InterruptedException e1) {
						throw new NfiException("Connection waiting interrupted", e1);
					}
				}
			} catch (Exception e) {
				IOUtils.closeQuietly(s);
				throw e;
			} finally {
				// A connect still pending, as after a timeout, is cancelled here on every pass.
				if(connectionFuture != null && !connectionFuture.isDone()) {
					connectionFuture.cancel(true);
				}
			}
		}
		
		// s is null only when the loop never ran, that is with connectionAttempts of zero or less,
		// since every failing last try throws instead.
		if(s == null) {
			throw new CossConnectException();
		} else {
			return s;
		}
	}

	/**
	 * Renders a TLV through the TlvToString visitor; any exception falls back to String.valueOf of
	 * the raw value, so callers still get text when the visitor fails.
	 */
	private String getTlvStringValue(TlvObject<?> tlv) {
		try {
			return tlv.accept(TlvToString.getInstance(), null);
		} catch(Exception e) {
			log.warn("Can't get tlv value as string: " + tlv.getTypeId(), e);
			return String.valueOf(tlv.getValue());
		}
	}
	
	/**
	 * A missing TLV and a TLV with a null value are treated alike.
	 */
	private static boolean isNullTlvValue(TlvObject<?> tlv) {
		return tlv == null || tlv.getValue() == null;
	}

}

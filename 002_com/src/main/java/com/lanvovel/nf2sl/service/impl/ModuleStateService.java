/*
 * Persists and reads module state records through the DAO, and after each write or delete it may
 * trigger a database-wide cleanup of unused LOBs once enough changes have built up. Successful
 * puts are passed to registered state handlers, with a flag telling them whether the state is new
 * or updated. It also builds a NetFlow exporter list by merging state OIDs that describe templates
 * with live device statistics from the COSS service, and can export that list as CSV. The DAO,
 * COSS service and database manager must be set through the setters before use.
 */
package com.lanvovel.nf2sl.service.impl;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.coss.StatsType;
import com.lanvovel.nf2sl.coss.io.IStateHandler;
import com.lanvovel.nf2sl.data.dao.IModuleStateDao;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.service.IDatabaseManager;
import com.lanvovel.nf2sl.service.IModuleStateService;
import com.lanvovel.nf2sl.service.entity.DeviceStatisticsItem;
import com.lanvovel.nf2sl.service.entity.NetFlowDevice;
import com.lanvovel.nf2sl.service.entity.RuntimeStats;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.Int128;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleStateService extends ConnectionAwareService implements IModuleStateService {

	private static final Log log = LogFactory.getLog(ModuleStateService.class);
	private IModuleStateDao stateDao;
	private ICossOutputService cossService;
	private IDatabaseManager dbManager;
	private List<IStateHandler> stateHandlers;
	/**
	 * Number of state changes between two LOB cleanups; the check in deleteUnusedLobs fires each
	 * time the running counter crosses a multiple of this value.
	 */
	private static final long MAX_OPS = 1000L;
	/**
	 * Running count of state changes since start, shared by all callers; AtomicLong keeps
	 * concurrent increments from being lost.
	 */
	private final AtomicLong opsCount = new AtomicLong();

	@Override
	public void setStateDao(IModuleStateDao stateDao) {
		this.stateDao = stateDao;
	}

	@Override
	public void setCossService(ICossOutputService cossService) {
		this.cossService = cossService;
	}

	@Override
	public void setDbManager(IDatabaseManager dbManager) {
		this.dbManager = dbManager;
	}

	public void setStateHandlers(List<IStateHandler> stateHandlers) {
		this.stateHandlers = stateHandlers;
	}

	@Override
	public ModuleStateDto getState(int moduleId, byte[] oid) {
		ModuleStateDto state = stateDao.getState(moduleId, oid);
		logState("Get state ", state);
		return state;
	}

	@Override
	public ModuleStateDto findNext(int moduleId, int index) {
		ModuleStateDto state = stateDao.findNext(moduleId, index);
		// An index of zero or below is logged as a lookup of the first state, any higher index as
		// a lookup of the next one.
		if (index > 0) {
			logState("Find next state ", state);
		} else {
			logState("Find first state ", state);
		}
		return state;
	}

	@Override
	public ModuleStateDto findLast(int moduleId) {
		ModuleStateDto state = stateDao.findLast(moduleId);
		logState("Find last state ", state);
		return state;
	}

	@Override
	public boolean putState(ModuleStateDto state) {
		logState("Put state ", state);
		// Order matters: the state is stored first, then counted toward cleanup, and only then are
		// handlers notified, so handlers see data that is already saved.
		boolean isNewState = stateDao.putState(state);
		deleteUnusedLobs(1);
		onPutState(state, isNewState);
		return isNewState;
	}

	@Override
	public void putStateUnique(ModuleStateDto state) {
		logState("Put state unique ", state);
		stateDao.putStateUnique(state);
		deleteUnusedLobs(1);
		// The DAO call reports no new/updated result here, so handlers are always told this is a
		// new state.
		onPutState(state, true);
	}

	@Override
	public boolean deleteState(int moduleId, byte[] oid) {
		if (log.isTraceEnabled()) {
			log.trace("Delete state moduleId=" + moduleId + ", oid=" + Arrays.toString(oid));
		}
		boolean deleted = stateDao.deleteState(moduleId, oid);
		// Only a delete that removed something counts toward the cleanup threshold.
		if (deleted) {
			deleteUnusedLobs(1);
		}
		return deleted;
	}

	@Override
	public void deleteStatesBefore(int moduleId, Date beforeDate) {
		// Checked explicitly so a missing date fails with a clear message before the DAO is
		// called.
		if (beforeDate == null) {
			throw new NullPointerException("Delete outdated states failed: beforeDate is a required parameter");
		}
		int cnt = stateDao.deleteStatesBefore(moduleId, beforeDate);
		if (log.isDebugEnabled()) {
			log.debug(moduleId + ": delete " + cnt + " outdated states");
		}
		// The number of deleted rows is added to the counter at once, so a large purge of 1000 or
		// more triggers cleanup straight away.
		if (cnt > 0) {
			deleteUnusedLobs(cnt);
		}
	}

	@Override
	public List<ModuleStateDto> fetchStatesWithPermissions(int moduleId, int limit) {
		List<ModuleStateDto> states = stateDao.fetchStatesWithPermissions(moduleId, limit);
		// Each fetched state counts as one operation toward the cleanup threshold.
		if (!states.isEmpty()) {
			deleteUnusedLobs(states.size());
		}
		return states;
	}

	@Override
	public List<NetFlowDevice> getNetFlowDevices() {
		List<Object[]> allStates = stateDao.getAllStateOids(40001);
		Map<String, DeviceStatisticsItem> deviceMap = getDeviceRuntimeStats();
		// Nothing is built when there are neither stored template states nor devices reporting
		// statistics.
		if (allStates.isEmpty() && deviceMap.isEmpty()) {
			return Collections.emptyList();
		}
		// Keyed by the 128-bit exporter address, so all templates from one exporter collapse into
		// a single device entry.
		Map<Int128, NetFlowDevice> exporters = new HashMap<>();
		for (Object[] state : allStates) {
			byte[] oid = (byte[]) state[0];
			// OIDs of any other length are skipped.
			if (oid.length == 40) {
				//bytes 8..23 hold the 128-bit exporter IP address
				Int128 inet = new Int128(
						ByteUtils.byteArrayToLong(oid, 8),
						ByteUtils.byteArrayToLong(oid, 16));
				final Date d = (Date) state[1];
				// The first template creates the device; later ones raise the template count by
				// one and keep the newest modified date, so three templates dated 1, 5 and 3 give
				// a count of 3 and date 5.
				exporters.compute(inet, (key, exp) -> {
					if (exp == null) {
						exp = new NetFlowDevice();
						exp.setModifiedDate(d);
					} else if (d.after(exp.getModifiedDate())) {
						exp.setModifiedDate(d);
					}
					exp.incrementTemplatesCounter();
					return exp;
				});
			}
		}
		// Sorting by the Int128 key gives a stable order by address instead of hash order.
		List<NetFlowDevice> devicesWithTemplates = exporters.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.map(e -> {
					NetFlowDevice dev = e.getValue();
					try {
						// InetAddresses.toAddrString gives the canonical text form; if
						// getByAddress rejects the bytes, the Int128 text is used instead.
						dev.setExpIp(InetAddresses.toAddrString(InetAddress.getByAddress(e.getKey().toByteArray())));
					} catch (UnknownHostException ex) {
						dev.setExpIp(e.getKey().toString());
					}
					// Matched statistics are removed from the map, so whatever remains afterwards
					// belongs to devices that have stats but no stored templates; these are
					// appended with zero templates and no date.
					DeviceStatisticsItem statItem = deviceMap.remove(dev.getExpIp());
					if (statItem != null) {
						dev.setStatRate(statItem.getRate());
						dev.setStatTotal(statItem.getTotal());
					}
					return dev;
				}).toList();
		//add devices without templates if found
		return Stream.concat(devicesWithTemplates.stream(), deviceMap.values().stream()
				.map(item -> new NetFlowDevice(item.getDeviceIp(), 0, null,
						Long.toUnsignedString(item.getTotal()), Long.toUnsignedString(item.getRate())))
		).toList();
	}

	@Override
	public byte[] exportNetFlowDevices() {
		List<NetFlowDevice> devices = getNetFlowDevices();
		// No devices gives an empty byte array rather than a CSV file that holds only the header.
		if (CollectionUtils.isEmpty(devices)) {
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer uses the platform default charset; try-with-resources closes it, which
		// flushes buffered text into out before toByteArray is read.
		try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {
			writer.print("Device IP Address");
			writer.print("Number of NFv9/IPFIX Templates");
			writer.print("Input Messages");
			writer.print("Rate (msg/sec)");
			writer.print("Last Template");
			writer.println();
			for (NetFlowDevice dev : devices) {
				// Devices without a template date get an empty last column; the others get an
				// ISO-8601 UTC instant.
				writer.printRecord(dev.getExpIp(), dev.getTemplatesCount(), dev.getStatTotal(), dev.getStatRate(),
						dev.getModifiedDate() != null
								? DateTimeFormatter.ISO_INSTANT.format(dev.getModifiedDate().toInstant()) : "");
			}
		} catch (IOException e) {
			// The checked IOException is wrapped so callers receive the service's own exception
			// type.
			throw new NfiException("Runtime statistics export failed: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}

	private Map<String, DeviceStatisticsItem> getDeviceRuntimeStats() {
		try {
			// Any IOException from the statistics request is logged and turned into an empty map,
			// so the device list still lists exporters known from templates.
			RuntimeStats rt = cossService.requestConfigRuntimeStatistics(StatsType.DEVICES);
			return rt.getDeviceStats();
		} catch (IOException e) {
			log.error("Unable to get device runtime statistics.", e);
		}
		return Collections.emptyMap();
	}

	private void logState(String action, ModuleStateDto state) {
		if (log.isTraceEnabled()) {
			log.trace(action + state);
			// The payload is dumped only at trace level, and only when the state is non-null.
			if (state != null) {
				log.trace("payload=" + Arrays.toString(state.getData()));
			}
		}
	}

	/**
	 * For a count below MAX_OPS, cleanup runs when the new total modulo 1000 is below the count
	 * just added, which means this call crossed a multiple of 1000: at 998 adding 5 gives 1003,
	 * and 3 < 5 triggers cleanup, while 1003 plus 1 gives 4, which does not.
	 */
	private void deleteUnusedLobs(int operationsCount) {
		// run cleanup only after the number of changes crosses the predefined limit
		if (opsCount.addAndGet(operationsCount) % MAX_OPS < operationsCount || operationsCount >= MAX_OPS) {
			dbManager.deleteUnusedLobs();
		}
	}

	private void onPutState(ModuleStateDto state, boolean isNewState) {
		// Handlers are optional; each is asked through supports whether it handles this state.
		if (stateHandlers != null) {
			// The loop sits inside one try, so a failing handler skips the handlers after it, but
			// the error is only logged and the put that already succeeded still returns normally.
			try {
				for (IStateHandler h : stateHandlers) {
					if (h.supports(state)) {
						if (isNewState) {
							h.onSave(state);
						} else {
							h.onUpdate(state);
						}
					}
				}
			} catch (Throwable e) {//must not bubble up
				log.warn("State handlers failed: " + e);
			}
		}
	}

}

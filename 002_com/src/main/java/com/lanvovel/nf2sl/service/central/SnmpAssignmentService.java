package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.central.SnmpAssignment.Device;
import com.lanvovel.nf2sl.service.central.SnmpAssignment.OidSet;
import com.lanvovel.nf2sl.service.central.SnmpAssignment.Peer;
import com.lanvovel.nf2sl.service.central.SnmpAssignment.PoolResult;
import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central server: recomputes the device assignment for every pool with online peers and hands each
 * result to the pool transitions.
 */
public class SnmpAssignmentService {
	private static final Log log = LogFactory.getLog(SnmpAssignmentService.class);

	private static final int DEV_COL_EXP_IP = 0;
	static final int DEV_COL_MGMT_IP = 1;
	private static final int DEV_COL_GROUPS = 4;

	private static final int SET_COL_ID = 0;
	private static final int SET_COL_INTERVAL = 2;
	private static final int SET_COL_GROUP = 3;

	private static final int OID_COL_SET_ID = 0;
	private static final int OID_COL_TYPE = 3;
	private static final String OID_TYPE_SCALAR = "0";
	private static final String OID_TYPE_TABLE = "1";
	private static final String OID_TYPE_INDEX = "2";

	private static final int WL_OID_SETS = 1;
	private static final int WL_OID_SET_ITEMS = 2;

	private final IServicesManager svcManager;
	private final IDataSetService dsService;
	private final IDataSetDao dataSetDao;
	private final IStatisticsService statisticsService;
	private final SnmpPoolTransitions transitions;

	// Address -> canonical management address of the last readable inventory.
	private volatile Map<String, String> inventoryMgmtByAddress = Map.of();

	public SnmpAssignmentService(IServicesManager svcManager, IDataSetService dsService,
			IDataSetDao dataSetDao, IStatisticsService statisticsService, SnmpPoolTransitions transitions) {
		this.svcManager = svcManager;
		this.dsService = dsService;
		this.dataSetDao = dataSetDao;
		this.statisticsService = statisticsService;
		this.transitions = transitions;
	}

	/**
	 * Defaults: the online peers are the members handed to the transitions, and the distribution
	 * margin is 5 percent.
	 */
	public List<String> recompute(Map<Integer, List<Peer>> peersByPool, Map<String, String> peerIpToUuid) {
		return recompute(peersByPool, peerIpToUuid, null, 5);
	}

	public List<String> recompute(Map<Integer, List<Peer>> peersByPool, Map<String, String> peerIpToUuid,
			Map<Integer, Set<String>> membersByPool) {
		return recompute(peersByPool, peerIpToUuid, membersByPool, 5);
	}

	/**
	 * @param peersByPool online peers of each pool
	 * @param peerIpToUuid exporter IP -> peer uuid
	 * @param membersByPool the peers of each pool handed to the transitions; null means "the online peers"
	 * @param distributionMarginPercent passed on to the assignment calculator
	 * @return human-readable warnings for the log
	 */
	public List<String> recompute(Map<Integer, List<Peer>> peersByPool,
			Map<String, String> peerIpToUuid, Map<Integer, Set<String>> membersByPool,
			int distributionMarginPercent) {
		List<String> warnings = new ArrayList<>();
		if (peersByPool == null || peersByPool.isEmpty())
			return warnings; // no pool has an online peer
		try {
			InventoryRead read = readInventoryAndRows();
			List<Device> devices = read.devices();
			// Only a readable inventory replaces the address map, so a failed read leaves the
			// previous mapping in place.
			if (read.readable())
				inventoryMgmtByAddress = mgmtByAddress(devices);
			if (devices.isEmpty()) {
				// A readable inventory without rows means the device lists were emptied: the managed
				// pools get an empty assignment. An unreadable inventory, or one whose rows carry no
				// management address, keeps the running assignment.
				if (!read.readable() || read.rowCount() > 0) {
					warnings.add(read.readable()
							? "No SNMP inventory row on NFO Central carries a management address: the peers keep the assignment they are running."
							: "SNMP inventory could not be read on NFO Central: the peers keep the assignment they are running.");
					return warnings;
				}
				// Only pools the transitions already manage are told to stop; an unmanaged pool
				// has no assignment to withdraw.
				List<Integer> stopped = new ArrayList<>();
				for (Map.Entry<Integer, List<Peer>> e : peersByPool.entrySet()) {
					if (!transitions.isManaging(e.getKey()))
						continue; // not managed: nothing to relinquish
					warnings.addAll(transitions.request(e.getKey(),
							new PoolResult(e.getKey(), List.of(), Map.of(), List.of()),
							membersOf(e, membersByPool)));
					stopped.add(e.getKey());
				}
				warnings.add(stopped.isEmpty()
						? "SNMP inventory is empty on NFO Central, so SNMP load balancing is idle and the peers poll their own device lists. To balance them, have the auto-discovery agents feed NFO Central as well."
						: "SNMP inventory is empty on NFO Central: the peers of pool(s) " + stopped
								+ " are told to stop polling the devices it held.");
				return warnings;
			}
			// The OID sets are read only once there are devices; a null result stops before any
			// pool is touched.
			List<OidSet> oidSets = readOidSets();
			if (oidSets == null) {
				warnings.add("SNMP OID sets of module 10103 could not be read on NFO Central: the peers keep the assignment they are running.");
				return warnings;
			}
			// Without a statistics service the calculator sees an empty load-balancing map.
			LbMapSnapshot lbMap = statisticsService != null ? statisticsService.getLbMap() : LbMapSnapshot.EMPTY;

			warnings.addAll(checkDuplicateMgmtIps(devices));

			for (Map.Entry<Integer, List<Peer>> e : peersByPool.entrySet()) {
				// The pool's previous result is passed as a hint to the calculator.
				PoolResult previous = transitions.placementHint(e.getKey());
				PoolResult res = SnmpAssignmentCalculator.compute(
						e.getKey(), devices, oidSets, e.getValue(), lbMap, peerIpToUuid, previous,
						distributionMarginPercent);
				warnings.addAll(res.getWarnings());
				warnings.addAll(transitions.request(e.getKey(), res, membersOf(e, membersByPool)));
			}
		} catch (Exception ex) {
			log.error("SNMP assignment recompute failed", ex);
			warnings.add("SNMP assignment recompute failed: " + ex.getMessage());
		}
		return warnings;
	}

	private static Set<String> membersOf(Map.Entry<Integer, List<Peer>> online,
			Map<Integer, Set<String>> membersByPool) {
		// An explicit member set wins even when it is empty; only a missing entry falls back to
		// the online peers' uuids.
		Set<String> members = membersByPool != null ? membersByPool.get(online.getKey()) : null;
		if (members != null)
			return members;
		Set<String> uuids = new HashSet<>();
		for (Peer p : online.getValue())
			uuids.add(p.uuid());
		return uuids;
	}

	/**
	 * Reports every canonical management address carried by more than one inventory row. The rows
	 * are assigned together to one peer; they are reported, not merged.
	 */
	private List<String> checkDuplicateMgmtIps(List<Device> devices) {
		List<String> out = new ArrayList<>();
		for (Device d : devices)
			if (d.rowCount() > 1)
				out.add("SNMP inventory has " + d.rowCount() + " rows for management address "
						+ d.mgmtIp() + " (exporters " + String.join(", ", d.expIps())
						+ "): they are assigned together to one peer, but it will poll the device once per row");
		return out;
	}

	/**
	 * @param readable false when a device watch list could not be read
	 * @param rowCount inventory rows read, whether they carry a management address or not
	 */
	record InventoryRead(boolean readable, int rowCount, List<Device> devices) { }

	/**
	 * @param readable false when a device watch list could not be read at all
	 * @param rowCount rows taken off a reachable device data set
	 */
	private record RecordsRead(boolean readable, int rowCount, List<String[]> records) {
		private static RecordsRead unavailable() {
			return new RecordsRead(false, 0, List.of());
		}

		private static final RecordsRead EMPTY = new RecordsRead(true, 0, List.of());
	}

	List<Device> readInventory() {
		return readInventoryAndRows().devices();
	}

	/** Address -> canonical management address of the last readable inventory. */
	public Map<String, String> getInventoryMgmtByAddress() {
		return inventoryMgmtByAddress;
	}

	/**
	 * Every exporter IP of a device maps to the device's canonical management IP, and the management
	 * IP maps to itself.
	 */
	static Map<String, String> mgmtByAddress(List<Device> devices) {
		Map<String, String> out = new HashMap<>();
		for (Device d : devices) {
			if (d.mgmtIp() == null)
				continue;
			// put, not putIfAbsent: a management address maps to itself even if an earlier device
			// listed it as an exporter.
			out.put(d.mgmtIp(), d.mgmtIp());
			for (String exp : d.expIps() != null ? d.expIps() : List.<String>of())
				if (exp != null)
					out.putIfAbsent(exp, d.mgmtIp());
		}
		// An immutable copy, so readers of the volatile field never see a map still being filled.
		return Map.copyOf(out);
	}

	InventoryRead readInventoryAndRows() {
		if (svcManager == null || dsService == null)
			return new InventoryRead(false, 0, List.of());
		// One device may appear as several rows, one per exporter IP: collect every exporter IP per
		// management IP.
		Map<String, List<String>> expsByMgmt = new LinkedHashMap<>();
		Map<String, Set<String>> groupsByMgmt = new HashMap<>();
		Map<String, Integer> rowsByMgmt = new HashMap<>();
		int rowCount = 0;
		long svcId = svcManager.getServiceId("snmp_service");
		// Watch list 1 is the IPv4 device list and 6 the IPv6 one.
		for (int wlId : new int[] { 1, 6 }) {
			RecordsRead read = readInventoryRecords(svcManager.getWatchList(svcId, wlId));
			// One unreadable list makes the whole inventory unreadable; devices from the other
			// list are discarded.
			if (!read.readable())
				return new InventoryRead(false, rowCount, List.of());
			rowCount += read.rowCount();
			for (String[] v : read.records()) {
				// Rows without a management address still count in rowCount but never produce a
				// device.
				if (v.length <= DEV_COL_MGMT_IP)
					continue;
				String written = trim(v[DEV_COL_MGMT_IP]);
				if (written == null)
					continue;
				// The canonical management address is the identity of the device, whatever form it
				// was written in.
				String mgmt = Objects.requireNonNullElse(
						SnmpAssignment.canonicalMgmtIp(written), written);
				List<String> exps = expsByMgmt.computeIfAbsent(mgmt, k -> new ArrayList<>());
				// Counts rows per device so duplicate rows can be reported.
				rowsByMgmt.merge(mgmt, 1, Integer::sum);
				String exp = v.length > DEV_COL_EXP_IP
						? PeerDevices.canonicalAddress(trim(v[DEV_COL_EXP_IP])) : null;
				// A row without an exporter IP still creates the device, with possibly no
				// exporters.
				if (exp != null && !exps.contains(exp))
					exps.add(exp);
				if (v.length > DEV_COL_GROUPS)
					groupsByMgmt.computeIfAbsent(mgmt, k -> new LinkedHashSet<>())
							.addAll(splitGroups(v[DEV_COL_GROUPS]));
			}
		}
		List<Device> out = new ArrayList<>(expsByMgmt.size());
		for (Map.Entry<String, List<String>> e : expsByMgmt.entrySet()) {
			Set<String> g = groupsByMgmt.get(e.getKey());
			out.add(new Device(e.getKey(), e.getValue(),
					g != null ? new ArrayList<>(g) : List.of(),
					rowsByMgmt.getOrDefault(e.getKey(), 1)));
		}
		return new InventoryRead(true, rowCount, out);
	}

	/**
	 * Reads the OID sets with their polling interval and scalar/table capabilities, joined by set id.
	 * WL_OID_SET_ITEMS: 0 set id, 3 type (scalar/table/index).
	 * WL_OID_SETS: 0 id, 2 interval, 3 group.
	 *
	 * @return null when either watch list could not be read; an empty list when {@code dataSetDao}
	 * is null
	 */
	List<OidSet> readOidSets() {
		List<OidSet> out = new ArrayList<>();
		if (dataSetDao == null)
			return out;
		List<String[]> items = readModuleRecords(WL_OID_SET_ITEMS);
		List<String[]> sets = readModuleRecords(WL_OID_SETS);
		if (items == null || sets == null)
			return null;
		Map<String, boolean[]> kinds = new HashMap<>(); // setId -> [hasScalar, hasTableOrIndex]
		for (String[] v : items) {
			// Item rows too short to hold a type are skipped.
			if (v.length <= OID_COL_TYPE)
				continue;
			String setId = trim(v[OID_COL_SET_ID]);
			if (setId == null)
				continue;
			boolean[] k = kinds.computeIfAbsent(setId, x -> new boolean[2]);
			String type = trim(v[OID_COL_TYPE]);
			// An index OID counts as table-capable.
			if (OID_TYPE_TABLE.equals(type) || OID_TYPE_INDEX.equals(type))
				k[1] = true;
			else if (OID_TYPE_SCALAR.equals(type))
				k[0] = true;
			else
				log.debug("OID set " + setId + ": ignoring OID of unknown type '" + type + "'");
		}
		for (String[] v : sets) {
			// Set rows too short to hold a group are skipped.
			if (v.length <= SET_COL_GROUP)
				continue;
			String setId = trim(v[SET_COL_ID]);
			boolean[] k = setId != null ? kinds.get(setId) : null;
			if (k == null)
				continue; // a set without OID items is skipped
			int interval;
			try {
				// A missing or non-numeric interval falls back to 1; parseInt throws on null.
				interval = Integer.parseInt(trim(v[SET_COL_INTERVAL]));
			} catch (Exception e) {
				interval = 1;
			}
			// The group is null when its cell is blank.
			out.add(new OidSet(trim(v[SET_COL_GROUP]), interval, k[0], k[1]));
		}
		return out;
	}

	private static final int MODULE_10103 = 10103;

	private List<String[]> readModuleRecords(int wlId) {
		try {
			DataSetDto ds = dataSetDao.getDataSetForModule(MODULE_10103, wlId);
			// No data set for the module reads as empty, not unreadable; readRecordsOf may still
			// return null.
			return ds != null ? readRecordsOf(ds.getId()) : List.of();
		} catch (Exception e) {
			log.debug("Module " + MODULE_10103 + " watch list " + wlId + " unavailable: " + e);
			return null; // unreadable, not empty: the caller keeps what it has
		}
	}

	private List<String[]> readRecords(WatchListDto wl) {
		return readInventoryRecords(wl).records();
	}

	/** Reads the whole watch list and counts every row it holds, whether its values are readable or not. */
	private RecordsRead readInventoryRecords(WatchListDto wl) {
		// A missing watch list stops the recompute from clearing assignments.
		if (wl == null)
			return RecordsRead.unavailable(); // no watch list: unreadable, not an empty inventory
		if (wl.getDataSet() == null)
			return RecordsRead.EMPTY; // a watch list without a data set holds no rows
		try {
			List<DataRecordDto> recs = dsService.getDataRecordsList(wl.getDataSet().getId());
			if (recs == null)
				return RecordsRead.unavailable();
			List<String[]> out = new ArrayList<>(recs.size());
			int rawCount = 0;
			for (DataRecordDto r : recs) {
				// Counted before the values are read, so a row that throws or has null values
				// still counts.
				rawCount++;
				try {
					String[] values = r.getStringValues();
					if (values != null)
						out.add(values);
				} catch (Exception e) {
					log.debug("SNMP inventory row skipped: " + e);
				}
			}
			return new RecordsRead(true, rawCount, out);
		} catch (Exception e) {
			log.debug("SNMP device watch list unavailable: " + e);
			return RecordsRead.unavailable();
		}
	}

	private List<String[]> readRecordsOf(long dsId) {
		List<String[]> out = new ArrayList<>();
		if (dsService == null)
			return out;
		List<DataRecordDto> recs = dsService.getDataRecordsList(dsId);
		if (recs == null)
			return null; // unreadable, not an empty catalog
		for (DataRecordDto r : recs) {
			try {
				String[] v = r.getStringValues();
				if (v != null)
					out.add(v);
			} catch (Exception ignore) { }
		}
		return out;
	}

	private static List<String> splitGroups(String raw) {
		String s = trim(raw);
		if (s == null)
			return List.of();
		List<String> out = new ArrayList<>();
		// Example: " a; ;b " gives [a, b]; blank parts are dropped.
		for (String part : s.split(";")) {
			String p = trim(part);
			if (p != null)
				out.add(p);
		}
		return Collections.unmodifiableList(out);
	}

	private static String trim(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		// Blank reads as null, which the callers treat as absent.
		return t.isEmpty() ? null : t;
	}

	/** {@code Arrays.asList} fails on a null array; a null array reads as empty. */
	static List<String> emptyIfNull(String[] a) {
		return a == null ? List.of() : Arrays.asList(a);
	}
}

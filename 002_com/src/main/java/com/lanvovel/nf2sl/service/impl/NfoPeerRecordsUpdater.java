/*
 * Pushes peer availability changes into the load balancer service's workload records. A peer cache
 * and a node-mode supplier must first be supplied through bind; each update is then filtered to
 * peers that exist and belong to a pool, grouped by address family, matched to data records by IP,
 * and written back per workload. Nothing happens unless the node is in central mode on Linux.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.INfoPeerRecordsUpdater;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.NfoCentralUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NfoPeerRecordsUpdater implements INfoPeerRecordsUpdater {

	private static final Log log = LogFactory.getLog(NfoPeerRecordsUpdater.class);

	private IDataSetService dsService;
	private IServicesManager svcManager;
	/**
	 * Volatile, so a bind on one thread is seen by update calls on other threads.
	 */
	private volatile Map<String, NfoPeer> peerCache;
	private volatile Supplier<NfoNodeMode> modeSupplier;

	@Override
	public void setDataSetService(IDataSetService dsService) {
		this.dsService = dsService;
	}

	@Override
	public void setServicesManager(IServicesManager svcManager) {
		this.svcManager = svcManager;
	}

	@Override
	public void bind(Map<String, NfoPeer> peerCache, Supplier<NfoNodeMode> modeSupplier) {
		this.peerCache = peerCache;
		this.modeSupplier = modeSupplier;
	}

	@Override
	public void updatePeerRecords(Map<String, Boolean> updatedPeers) {
		// Updates that arrive before bind are dropped with a warning instead of failing.
		if (peerCache == null || modeSupplier == null) {
			log.warn("Peer records updater is not bound, skipping new update");
			return;
		}
		//LB workload records are updated only on a Central node running on Linux
		if (updatedPeers == null || updatedPeers.isEmpty()
				|| modeSupplier.get() != NfoNodeMode.CENTRAL || !NativeUtils.IS_OS_LINUX) {
			return;
		}
		//prefilter and group updates by LB workload (1 - IPv4, 2 - IPv6)
		Map<Integer, Map<String, String>> updatesByWl = new HashMap<>();
		updatedPeers.forEach((uuid, status) -> {
			NfoPeer peer = peerCache.get(uuid);
			// Peers unknown to the cache, or without a pool, do not take part in load balancing
			// and are ignored.
			if (peer == null || peer.getPoolId() == null) {
				return;
			}
			String ip = peer.getIpAddress();
			int wlIdOfIp = NfoCentralUtils.isIPv4String(ip) ? 1 : 2;
			// The status becomes the record's text flag, "1" for active and "0" for inactive; if
			// two peers share an IP, the one visited last in the map wins.
			String active = status.booleanValue() ? "1" : "0";
			updatesByWl.computeIfAbsent(wlIdOfIp, k -> new HashMap<>()).put(ip, active);
		});
		if (updatesByWl.isEmpty()) {
			return;
		}
		// Looked up only once there is at least one update to apply.
		long serviceId = svcManager.getServiceId("load_balancer_service");
		//apply updates to each affected workload
		for (Map.Entry<Integer, Map<String, String>> wlEntry : updatesByWl.entrySet()) {
			int wlId = wlEntry.getKey();
			Map<String, String> ipToActive = wlEntry.getValue();
			DataSetDto ds = dsService.getDataSetForService("load_balancer_service", wlId);
			// A workload with no data set or no records is skipped, and its updates are discarded.
			if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
				continue;
			}
			//iterate over all recs relying on the record IP address for match
			for (DataRecordDto rec : ds.getDataRecords()) {
				if (rec == null || rec.isComment()) {
					continue;
				}
				String curRecIp = NfoCentralUtils.getRecordIp(rec);
				// Records whose IP has no pending update keep their current flag.
				String updatedActive = ipToActive.get(curRecIp);
				if (updatedActive == null) {
					continue;
				}
				//column 3 holds the active flag
				rec.setValue(3, updatedActive);
			}
			// The whole record list is written back, including records that did not change,
			// whenever the data set has records.
			svcManager.updateDataRecords(serviceId, wlId, ds.getDataRecords());
			if (log.isDebugEnabled()) {
				// The count is the number of peer IPs requested for this workload, not the number
				// of records that matched.
				log.debug("LB WL " + wlId + " updated active flags for " + ipToActive.size() + " peers");
			}
		}
	}

}

package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.SnmpInventoryPayload;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applies the SNMP inventory pushed by NFO Central to the device watch lists of the built-in
 * {@code snmp_service}. Nothing is written when the watch lists are fed by an EDFN of another
 * node, or by an EDFN shared by NFO Central.
 */
public class SnmpInventoryApplier {

	private static final Log log = LogFactory.getLog(SnmpInventoryApplier.class);

	private final IServicesManager svcManager;
	private final IDataSetService dsService;
	private final IUpdaterDao updaterDao;
	private final ISnmpService snmpService;

	/**
	 * Without an SNMP service, the credentials of NFO Central are not merged.
	 */
	public SnmpInventoryApplier(IServicesManager svcManager, IDataSetService dsService, IUpdaterDao updaterDao) {
		// With a null SNMP service, mergeCredentials does nothing and only the device rows are
		// handled.
		this(svcManager, dsService, updaterDao, null);
	}

	public SnmpInventoryApplier(IServicesManager svcManager, IDataSetService dsService, IUpdaterDao updaterDao,
			ISnmpService snmpService) {
		this.svcManager = svcManager;
		this.dsService = dsService;
		this.updaterDao = updaterDao;
		this.snmpService = snmpService;
	}

	/**
	 * APPLIED: both device lists written; AGENT_OWNED: an EDFN of another node feeds them;
	 * SHARED_AGENT_OWNED: the shared EDFN delivers them; UNCHANGED: the local hash equals the
	 * pushed one; FAILED: missing input or an exception.
	 */
	public enum Result {
		APPLIED, AGENT_OWNED, SHARED_AGENT_OWNED, UNCHANGED, FAILED
	}

	/**
	 * Who else feeds the device watch lists of the local node next to NFO Central.
	 */
	private enum Owner {
		NONE, SHARED, FOREIGN
	}

	public Result apply(SnmpInventoryPayload payload) {
		if (payload == null || svcManager == null || dsService == null)
			return Result.FAILED;
		try {
			// Looked up first, so a lookup that throws ends in FAILED before any owner or
			// credential is touched.
			long svcId = svcManager.getServiceId(ISnmpService.SNMP_SVC_INTERNAL_NAME);
			Owner owner = feedOwner();
			// A foreign feed returns before the credential merge, so no credential of NFO Central
			// is applied either.
			if (owner == Owner.FOREIGN) {
				log.info("SNMP inventory push ignored: an EDFN of another node feeds the device watch lists here");
				return Result.AGENT_OWNED;
			}
			// Merged before the hash check, so credentials still change when the device rows are
			// UNCHANGED or delivered by the shared EDFN.
			mergeCredentials(payload);
			SnmpInventoryFingerprint.Result local = SnmpInventoryFingerprint.compute(svcManager, dsService);
			// A null local hash never matches, so the rows go on to be written.
			if (local.hash() != null && local.hash().equals(payload.getHash()))
				return Result.UNCHANGED;
			// Checked after the hash, so a shared feed whose rows already match reports UNCHANGED.
			if (owner == Owner.SHARED) {
				if (log.isDebugEnabled())
					log.debug("SNMP inventory not written here: it is delivered by the EDFN shared by NFO Central"
							+ ", and has not arrived yet");
				return Result.SHARED_AGENT_OWNED;
			}
			write(svcId, ISnmpService.SNMP_SVC_SESSIONS_WL_ID, "SNMP IPv4 device list", payload.getIpv4Rows());
			write(svcId, ISnmpService.SNMP_SVC_SESSIONS_6_WL_ID, "SNMP IPv6 device list", payload.getIpv6Rows());
			log.info("SNMP inventory applied: epoch " + payload.getEpoch() + ", "
					+ payload.getIpv4Rows().size() + " IPv4 and " + payload.getIpv6Rows().size() + " IPv6 rows");
			return Result.APPLIED;
		} catch (Exception e) {
			// A starting server still yields FAILED; only the log level differs.
			if (UnexpectedServerStatusException.isServerStarting(e))
				log.info("SNMP inventory epoch " + payload.getEpoch() + " not written yet: NFO server is"
						+ " starting");
			else
				log.error("SNMP inventory apply failed", e);
			return Result.FAILED;
		}
	}

	/**
	 * {@link Owner#NONE} = no agents at all. Both watch lists are inspected, so that an agent
	 * which feeds only one of them cannot hide a shared one feeding the other; a lookup which
	 * cannot be completed is FOREIGN.
	 */
	private Owner feedOwner() {
		// Without the DAO the feed cannot be checked, so every push ends as AGENT_OWNED.
		if (updaterDao == null)
			return Owner.FOREIGN;
		Owner owner = Owner.NONE;
		try {
			for (int wlId : new int[] {
					ISnmpService.SNMP_SVC_SESSIONS_WL_ID,
					ISnmpService.SNMP_SVC_SESSIONS_6_WL_ID }) {
				List<ConfigurableAgentDto> agents = updaterDao.findAgentsByServiceId(
						ISnmpService.SNMP_SVC_INTERNAL_NAME, wlId);
				if (agents == null)
					continue;
				for (ConfigurableAgentDto agent : agents) {
					// A single agent not fed by NFO Central decides FOREIGN at once, whatever
					// other agents were found.
					if (!isFedByCentral(agent))
						return Owner.FOREIGN;
					owner = Owner.SHARED;
				}
			}
		} catch (Exception e) {
			log.warn("SNMP inventory: cannot tell who feeds the device watch lists: " + e);
			return Owner.FOREIGN;
		}
		return owner;
	}

	/*
	 * An agent without its own updater is resolved through its parent.
	 */
	private boolean isFedByCentral(ConfigurableAgentDto agent) {
		Long owner = agent.getUpdaterId();
		// Only one parent level is followed; an agent with no updater and no parent, or whose
		// parent also has none, counts as not fed by NFO Central.
		if (owner == null && agent.getParentId() != null) {
			ConfigurableAgentDto parent = updaterDao.getAgent(agent.getParentId());
			owner = parent != null ? parent.getUpdaterId() : null;
		}
		return owner != null && updaterDao.isShared(owner);
	}

	/**
	 * Merges the credentials of NFO Central, whether the local EDFNs are shared or not, before the
	 * device rows are compared and written.
	 */
	private void mergeCredentials(SnmpInventoryPayload payload) {
		if (snmpService == null)
			return;
		List<String> changed = snmpService.mergeCredentialRows(payload.getCredentialRows());
		if (!changed.isEmpty())
			log.info("SNMP credentials of NFO Central applied: " + String.join(", ", changed));
	}

	private void write(long svcId, int wlId, String dataSetName, List<List<String>> rows) throws Exception {
		// The data set is assigned first so the watch list has one before its records are written.
		ensureDataSet(svcId, wlId, dataSetName);
		List<DataRecordDto> recs = new ArrayList<>(rows.size());
		for (List<String> row : rows) {
			DataRecordDto rec = new DataRecordDto();
			rec.setStringValues(row.toArray(new String[0]));
			recs.add(rec);
		}
		svcManager.updateDataRecords(svcId, wlId, recs);
	}

	private void ensureDataSet(long svcId, int wlId, String name) {
		if (dsService.getDataSetForService(ISnmpService.SNMP_SVC_INTERNAL_NAME, wlId) != null)
			return;
		DataSetDto ds = new DataSetDto();
		// A unique name keeps the new data set from clashing with an existing one of the same
		// name.
		ds.setName(dsService.getUniqueDataSetName(null, name));
		ds.setInternal(true);
		svcManager.assignDataSetToWatchList(svcId, wlId, ds);
		log.info("SNMP inventory: created data set '" + ds.getName() + "' for watch list " + wlId);
	}

}

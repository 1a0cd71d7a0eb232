package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.SnmpSlice;
import com.lanvovel.nf2sl.service.exception.ModuleNotFoundException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Writes the managed device set into the watch-list tables of module 10103
 *  (SNMP resources) and reads or sets the module's assignment mode. */
public class SnmpSliceApplier {

	private static final Log log = LogFactory.getLog(SnmpSliceApplier.class);

	/** Watch-list table that holds IPv4 managed devices. */
	public static final int WL_ASSIGNED_IPV4 = 3;
	/** Watch-list table that holds IPv6 managed devices. */
	public static final int WL_ASSIGNED_IPV6 = 4;
	/** Module native id of SNMP resource management. */
	private static final int MODULE_10103 = 10103;
	/** Custom parameter of module 10103 that selects the assignment mode. */
	private static final int PARA_ASSIGNMENT_MODE = 1;
	/** Assignment mode values of the assignment-mode custom parameter. */
	public static final String MODE_LEGACY = "0";
	public static final String MODE_MANAGED = "1";

	/** Outcome of setting the module 10103 assignment mode. */
	public enum ModeResult {
		/** The module is present and its assignment mode holds the requested value. */
		SET,
		/** The module or its assignment-mode parameter is absent, the mode is left untouched. */
		UNSUPPORTED,
		/** A read or write failure made the requested mode state unverifiable. */
		FAILED
	}

	/** Canonical addresses successfully written into the watch-list tables by the
	 *  latest successful apply. Entries the apply skipped or rejected are not
	 *  included. */
	private Set<String> writtenMgmtIps = Set.of();

	private final IModuleService<?, ?> moduleService;

	/** Creates applier. moduleService may be null, in which case nothing is
	 *  applied. */
	public SnmpSliceApplier(IModuleService<?, ?> moduleService) {
		this.moduleService = moduleService;
	}

	/** Canonical addresses the latest successful apply wrote; empty when no
	 *  apply succeeded. Check the apply result before reading this. */
	public Set<String> getWrittenMgmtIps() {
		// Unmodifiable; it is replaced as a whole by apply and never changed in place.
		return writtenMgmtIps;
	}

	/** Addresses of a slice in the canonical form used by watch-list comparisons.
	 *  Non-addresses are skipped, matching the apply. */
	public static Set<String> addressesOf(SnmpSlice slice) {
		Set<String> out = new HashSet<>();
		// Null input gives an empty set without warnings, unlike apply, which logs skipped
		// entries.
		if (slice == null || slice.getMgmtIps() == null) {
			return out;
		}
		for (String ip : slice.getMgmtIps()) {
			String addr = SnmpAssignment.canonicalMgmtIp(ip);
			if (addr != null) {
				out.add(addr);
			}
		}
		return out;
	}

	/** Write the slice into the IPv4 and IPv6 watch-list tables of module 10103.
	 *  Blank entries are skipped, non-address entries are skipped with a log
	 *  warning, the apply continues for the remaining entries. Duplicate entries
	 *  naming the same address are counted once after canonicalization. A failure
	 *  while writing, for example a starting server, is logged and swallowed and
	 *  the apply reports false. Returns true when the slice was written (possibly
	 *  with an empty list). */
	public boolean apply(SnmpSlice slice) {
		if (moduleService == null || slice == null) {
			return false;
		}
		List<DataRecordDto> ipv4 = new ArrayList<>();
		List<DataRecordDto> ipv6 = new ArrayList<>();
		Set<String> written = new HashSet<>();
		// Every record carries the slice epoch as its second column, for example epoch 42 gives
		// the values {addr, "42"}.
		String epoch = Long.toString(slice.getEpoch());
		// A null address list is treated as empty, as in addressesOf.
		if (slice.getMgmtIps() != null) for (String ip : slice.getMgmtIps()) {
			if (ip == null || ip.isBlank()) {
				continue;
			}
			String addr = SnmpAssignment.canonicalMgmtIp(ip);
			if (addr == null) {
				log.warn("SNMP slice: '" + ip.trim() + "' is not an IP address, skipped");
				continue;
			}
			// Duplicates are detected after canonicalization, so two spellings of one address
			// yield a single record.
			if (!written.add(addr)) {
				continue;
			}
			DataRecordDto rec = new DataRecordDto();
			try {
				rec.setStringValues(new String[]{ addr, epoch });
			} catch (Exception e) {
				// Removed again so the address is not reported as written, and so that a later
				// duplicate entry of the same address gets another try.
				written.remove(addr);
				log.warn("SNMP slice: unusable address '" + addr + "': " + e);
				continue;
			}
			// A colon appears only in IPv6 text forms, so this splits the canonical addresses
			// between the two tables.
			if (addr.indexOf(':') >= 0) {
				ipv6.add(rec);
			} else {
				ipv4.add(rec);
			}
		}
		try {
			// Both tables are written on every apply, even when one list or both lists are empty.
			moduleService.updateDataRecords(MODULE_10103, WL_ASSIGNED_IPV4, ipv4);
			moduleService.updateDataRecords(MODULE_10103, WL_ASSIGNED_IPV6, ipv6);
			// Replaced only after both tables were written; when either write fails, the set from
			// the previous successful apply stays in place. Set.copyOf keeps the returned set
			// unmodifiable.
			writtenMgmtIps = Set.copyOf(written);
			log.info("SNMP assignment applied: epoch " + slice.getEpoch() + ", "
					+ ipv4.size() + " IPv4 and " + ipv6.size() + " IPv6 devices");
			return true;
		} catch (Exception e) {
			if (UnexpectedServerStatusException.isServerStarting(e)) {
				log.info("SNMP assignment epoch " + slice.getEpoch() + " not written yet: NFO server is starting");
			} else {
				log.error("SNMP assignment apply failed for epoch " + slice.getEpoch(), e);
			}
			return false;
		}
	}

	/** Assignment mode of module 10103, derived from its assignment-mode custom
	 *  parameter. UNKNOWN means the mode could not be read. */
	public enum AssignmentMode {
		MANAGED,
		LEGACY,
		UNKNOWN
	}

	/** Whether module 10103 is enabled and exposes the assignment-mode parameter,
	 *  that is, whether this build supports managed-mode SNMP polling. Returns null
	 *  when the support cannot be determined: no policy module service, or the
	 *  read failed. */
	public Boolean managedAssignmentSupported() {
		// The pattern match is also false for a null moduleService, so that case returns null.
		if (!(moduleService instanceof IPolicyModuleService pms)) {
			return null;
		}
		try {
			PolicyModule module = pms.getModuleByNativeId(MODULE_10103);
			// A disabled module counts as unsupported here, while getAssignmentMode ignores
			// whether the module is enabled.
			if (module == null || !module.isEnabled() || module.getCustomParams() == null) {
				return false;
			}
			for (CustomParameter p : module.getCustomParams()) {
				if (p.getId() == PARA_ASSIGNMENT_MODE) {
					return true;
				}
			}
			return false;
		} catch (ModuleNotFoundException e) {
			return false;
		} catch (Exception e) {
			log.debug("SNMP assignment: cannot read module 10103: " + e);
			return null;
		}
	}

	/** Assignment mode of module 10103. Absent modules and modules without the
	 *  assignment-mode parameter report LEGACY. A parameter without a value uses
	 *  its default value. Reports UNKNOWN when there is no policy module service
	 *  or the read failed. */
	public AssignmentMode getAssignmentMode() {
		if (!(moduleService instanceof IPolicyModuleService pms)) {
			return AssignmentMode.UNKNOWN;
		}
		try {
			PolicyModule module = pms.getModuleByNativeId(MODULE_10103);
			if (module == null || module.getCustomParams() == null) {
				return AssignmentMode.LEGACY;
			}
			for (CustomParameter p : module.getCustomParams()) {
				if (p.getId() != PARA_ASSIGNMENT_MODE) {
					continue;
				}
				// Only the stored value is trimmed, not the default. Any value other than exactly
				// "1", including unexpected ones, reads as LEGACY.
				String current = p.getValue() != null ? p.getValue().trim() : p.getDefaultValue();
				return MODE_MANAGED.equals(current) ? AssignmentMode.MANAGED : AssignmentMode.LEGACY;
			}
			return AssignmentMode.LEGACY;
		} catch (ModuleNotFoundException e) {
			return AssignmentMode.LEGACY;
		} catch (Exception e) {
			log.debug("SNMP assignment: cannot read module 10103 assignment mode: " + e);
			return AssignmentMode.UNKNOWN;
		}
	}

	/** Sets the assignment mode of module 10103 (MODE_LEGACY or MODE_MANAGED) and
	 *  writes the instance through the policy service. Returns SET when the module
	 *  holds the requested value afterwards, UNSUPPORTED when the module or its
	 *  assignment-mode parameter is absent, and FAILED when a read or write failure
	 *  left the requested value unverified. */
	public ModeResult setAssignmentMode(String mode) {
		if (!(moduleService instanceof IPolicyModuleService pms)) {
			log.debug("SNMP assignment: cannot set module 10103 assignment mode, no policy module service");
			return ModeResult.FAILED;
		}

		// Distinguish a build without module 10103 (expected) from a server that
		// cannot be read or updated right now (error): only the first case can
		// return UNSUPPORTED.
		PolicyModule module;
		// ModuleNotFoundException must be caught before Exception; only this case maps to
		// UNSUPPORTED.
		try {
			module = pms.getModuleByNativeId(MODULE_10103);
		} catch (ModuleNotFoundException e) {
			log.debug("SNMP assignment: module 10103 is not installed, assignment mode not set");
			return ModeResult.UNSUPPORTED;
		} catch (Exception e) {
			log.error("SNMP assignment: cannot read module 10103", e);
			return ModeResult.FAILED;
		}
		try {
			if (module == null) {
				log.debug("SNMP assignment: module 10103 is not installed, assignment mode not set");
				return ModeResult.UNSUPPORTED;
			}
			List<CustomParameter> params = module.getCustomParams();
			if (params == null) {
				log.warn("SNMP assignment: module 10103 exposes no custom parameters");
				return ModeResult.UNSUPPORTED;
			}
			CustomParameter target = null;
			for (CustomParameter p : params) {
				if (p.getId() == PARA_ASSIGNMENT_MODE) {
					target = p;
					break;
				}
			}
			if (target == null) {
				log.warn("SNMP assignment: module 10103 has no assignment mode parameter; "
						+ "this build does not support managed polling");
				return ModeResult.UNSUPPORTED;
			}

			// Same derivation as in getAssignmentMode; the two must stay in step, or SET could be
			// reported while the read side disagrees.
			String current = target.getValue() != null ? target.getValue().trim()
					: target.getDefaultValue();
			// A null mode throws here and also ends as FAILED through the outer catch.
			if (mode.equals(current)) {
				// The module holds the requested mode already, no write is needed.
				return ModeResult.SET;
			}

			// Keeps the raw stored value, possibly null or untrimmed, so a failed update restores
			// exactly what was there.
			String previous = target.getValue();
			target.setValue(mode);
			try {
				pms.updateModule(module);
			} catch (Exception e) {
				// Restore the local value so the instance matches the server again.
				target.setValue(previous);
				// Rethrown into the outer catch, which reports FAILED.
				throw e;
			}
			log.info("SNMP assignment: module 10103 switched to "
					+ (MODE_MANAGED.equals(mode) ? "managed" : "legacy") + " assignment mode");
			return ModeResult.SET;
		} catch (Exception e) {
			log.error("SNMP assignment: failed to set module 10103 assignment mode to " + mode, e);
			return ModeResult.FAILED;
		}
	}
}

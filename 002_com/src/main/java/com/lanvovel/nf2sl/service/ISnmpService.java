package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ISnmpDao;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpDeviceGroup;
import com.lanvovel.nf2sl.service.entity.SnmpTrap;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Control access to the SNMP credentials and device watch lists managed by the built-in
 * <code>snmp_service</code>. Its watch lists:
 * <ul>
 * <li><code>1</code> - IPv4 sessions
 * <li><code>6</code> - IPv6 sessions
 * <li><code>3</code> - credentials
 * <li><code>4</code> - trap inputs
 * </ul>
 */
public interface ISnmpService {

	/**
	 * Version codes are not consecutive: version 3 is 3, and 2 is used by no constant here.
	 */
	public static final byte SNMP_VERSION_1 = 0;
	public static final byte SNMP_VERSION_2c = 1;
	public static final byte SNMP_VERSION_3 = 3;

	public static final String SNMP_SVC_INTERNAL_NAME = "snmp_service";
	/**
	 * Watch list IDs of snmp_service, as listed in the type comment; IPv4 and IPv6 sessions use
	 * separate lists, 1 and 6.
	 */
	public static final int SNMP_SVC_SESSIONS_WL_ID = 1;
	public static final int SNMP_SVC_SESSIONS_6_WL_ID = 6;
	public static final int SNMP_SVC_CRED_WL_ID = 3;
	public static final int SNMP_SVC_TRAP_INPUTS_WL_ID = 4;

	/**
	 * Column positions in a row of the credentials watch list (3).
	 */
	public static final int SNMP_SVC_CRED_NAME_IDX = 0;
	public static final int SNMP_SVC_CRED_VER_IDX = 1;

	/**
	 * Column positions in a row of the sessions watch lists (1 and 6).
	 */
	public static final int SNMP_SVC_SESSIONS_CRED_IDX = 3;
	public static final int SNMP_SVC_SESSIONS_GROUP_IDX = 4;
	public static final int SNMP_SVC_SESSIONS_TYPE_IDX = 5;

	public static final char GROUP_SEPARATOR = ';';

	public static final int MODULE_10701_ID = 10701;

	void setSnmpDao(ISnmpDao snmpDao);

	void setDataSetDao(IDataSetDao dataSetDao);

	void setDataSetService(IDataSetService dsService);

	void setServicesManager(IServicesManager svcManager);

	@Transactional(readOnly = true, rollbackFor = {Throwable.class})
	List<SnmpCredentials> getAllCredentials(boolean includeInternal);

	/**
	 * Lookup credentials profile by name.
	 *
	 * @param cName Credentials profile name
	 * @return Credentials profile
	 */
	@Transactional(readOnly = true, rollbackFor = {Throwable.class})
	SnmpCredentials findCredentials(String cName);

	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	SnmpCredentials saveOrUpdateCredentials(SnmpCredentials snmpCredentials);

	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	void deleteCredentials(String credName);

	/**
	 * Build rows for the SNMP credential watch list ({@link #SNMP_SVC_CRED_WL_ID}).
	 *
	 * @param cNames credential profile names to include
	 * @return credential rows and the entries that could not be read
	 */
	@Transactional(readOnly = true, rollbackFor = {Throwable.class})
	CredentialRows getCredentialRows(Collection<String> cNames);

	/**
	 * Merge credential rows received from NFO Central.
	 *
	 * @param rows credential rows
	 * @return names of the credential profiles that were changed
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	List<String> mergeCredentialRows(List<List<String>> rows);

	@Transactional(readOnly = true, rollbackFor = {Throwable.class})
	Map<String, SnmpDeviceGroup> getDeviceGroups(boolean includeInternal);

	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	void saveDeviceGroup(SnmpDeviceGroup deviceGroup);

	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	void deleteDeviceGroup(SnmpDeviceGroup deviceGroup);

	@Transactional(readOnly = true, rollbackFor = {Throwable.class})
	List<SnmpTrap> getAllTraps();

	/**
	 * Since rollbackFor covers Throwable, each declared exception rolls the save back;
	 * ConcurrentModificationException and IllegalArgumentException are unchecked and are listed
	 * for callers only.
	 */
	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	void saveTrap(SnmpTrap trap) throws ConcurrentModificationException, IllegalArgumentException, WatchListException;

	@Transactional(readOnly = false, rollbackFor = {Throwable.class})
	void deleteTrap(SnmpTrap trap);

	/**
	 * @return credentials version
	 */
	long getCredentialsVersion();

	/**
	 * Result of getCredentialRows: rows for watch list 3, with unreadable naming the entries that
	 * could not be read.
	 */
	public record CredentialRows(List<List<String>> rows, List<String> unreadable) {
	}
}

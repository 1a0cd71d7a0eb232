/*
 * Manages SNMP credentials, SNMP device groups and SNMP trap inputs. Credentials and trap inputs
 * are records in service watch-list data sets (watch lists 3 and 4), and groups are stored through
 * the SNMP DAO. Reads go through IDataSetDao; writes replace a watch list's whole record list
 * through IServicesManager.updateDataRecords, and each credentials write also bumps an in-memory
 * version counter. Passwords are stored encrypted with a per-data-set key, and an MD5 hash of a
 * record's values is the edit token that updates and deletes must send back. Trap inputs are
 * addressed by 1-based position, with the data set's modification time used as a version check.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.ISnmpDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.SnmpDeviceGroupDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpService;
import com.lanvovel.nf2sl.service.entity.SnmpAuthProtocol;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpDeviceGroup;
import com.lanvovel.nf2sl.service.entity.SnmpPrivacyProtocol;
import com.lanvovel.nf2sl.service.entity.SnmpSecurityLevel;
import com.lanvovel.nf2sl.service.entity.SnmpSecurityModel;
import com.lanvovel.nf2sl.service.entity.SnmpTrap;
import com.lanvovel.nf2sl.service.exception.EncodingException;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.security.CryptoUtils;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.ValidationUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class SnmpService implements ISnmpService {

	private final static Log log = LogFactory.getLog(SnmpService.class);

	private static final int SNMP_PASSWORD_LEN_MAX = 256;
	private static final int SNMP_PASSWORD_LEN_MIN = 8;

	/**
	 * Positions of the authentication and privacy passwords in a credentials record, matching the
	 * ten-value layout built by credentialsToDataRecord.
	 */
	private static final int AUTH_PWD_IDX = 7;
	private static final int PRIV_PDW_IDX = 9;

	/**
	 * Value position of the credentials name in auto-discovery agent records (watch list 1).
	 */
	private static final int AUTO_DISCOVERY_CRED_IDX = 2;
	/**
	 * Value position of the semicolon-separated group list in auto-discovery agent records (watch
	 * list 2).
	 */
	private static final int AUTO_DISCOVERY_MAP_GROUP_IDX = 2;

	private static final String GROUP_DELETE_FAIL_PREFIX =
		"The SNMP device group cannot be deleted because it is currently in use in the ";

	private ISnmpDao snmpDao;
	private IDataSetDao dataSetDao;
	private IDataSetService dataSetService;
	private IServicesManager svcManager;
	private IApplicationLogService logService;

	/**
	 * Incremented after each committed credentials change so callers of getCredentialsVersion can
	 * tell when their cached credentials are stale.
	 */
	private final AtomicLong credentialsVersion = new AtomicLong();

	/**
	 * The setters wire the collaborators; every public method assumes they have been set first.
	 */
	@Override
	public void setSnmpDao(ISnmpDao dao) {
		this.snmpDao = dao;
	}

	@Override
	public void setDataSetDao(IDataSetDao dao) {
		this.dataSetDao = dao;
	}

	@Override
	public void setDataSetService(IDataSetService dataSetService) {
		this.dataSetService = dataSetService;
	}

	@Override
	public void setServicesManager(IServicesManager svcManager) {
		this.svcManager = svcManager;
	}

	public void setLogService(IApplicationLogService logService) {
		this.logService = logService;
	}

	private long getServiceId() {
		return svcManager.getServiceId("snmp_service");
	}

	@Override
	public List<SnmpCredentials> getAllCredentials(boolean hidePasswords) {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);
		// A missing data set or a data set with no records both yield an empty list rather than an
		// error.
		if (ds == null || ds.getDataRecords() == null) {
			return Collections.emptyList();
		}

		List<SnmpCredentials> credentialsList = new ArrayList<>(ds.getDataRecords().size());
		MessageDigest md5 = getMD5();

		for (DataRecordDto rec : ds.getDataRecords()) {
			credentialsList.add(dataRecordToCredentials(md5, rec, hidePasswords));
		}

		if (!hidePasswords) {
			decodePasswords(ds.getId(), credentialsList);
		}

		return credentialsList;
	}

	@Override
	public SnmpCredentials findCredentials(String name) {
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Credentials name is a required field");
		}

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);
		if (ds == null || ds.getDataRecords() == null) {
			throw new EntityNotFoundException("SNMP Credentials not found");
		}

		for (DataRecordDto rec : ds.getDataRecords()) {
			if (name.equals(getName(rec))) {
				MessageDigest md5 = getMD5();
				SnmpCredentials cred = dataRecordToCredentials(md5, rec, false);
				decodePasswords(ds.getId(), List.of(cred));
				return cred;
			}
		}

		throw new EntityNotFoundException("SNMP Credentials \"" + name + "\" not found");
	}

	@Override
	public SnmpCredentials saveOrUpdateCredentials(SnmpCredentials cred) {
		// Validation trims and normalises fields in place, so all later steps see the cleaned
		// values.
		validateCredentials(cred);

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);
		MessageDigest md5 = getMD5();

		// The data set is created lazily on the first save and marked internal.
		if (ds == null) {
			// create internal watch list
			log.debug("SNMP Credentials data set not found, creating a new one");
			ds = new DataSetDto();
			ds.setName(dataSetService.getUniqueDataSetName(null, "SNMP Credentials"));
			ds.setInternal(true);

			svcManager.assignDataSetToWatchList(getServiceId(), 3, ds);
		}
		else {
			log.debug("SNMP Credentials data set found: " + ds.getId());
		}

		List<DataRecordDto> dataRecords = ds.getDataRecords();

		if (dataRecords == null) {
			dataRecords = new ArrayList<>(1);
		}

		DataRecordDto record;

		// An empty hash means the credentials have never been read from storage, so this is an
		// add; any non-empty hash must match an existing record.
		if (StringUtils.isEmpty(cred.getHash())) {
			log.debug("Add new SNMP Credentials: " + cred.getName());
			encodePasswords(ds.getId(), null, cred);

			dataRecords.add(record = credentialsToDataRecord(cred));

			logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.credentials.save", cred);
		}
		else {
			log.debug("Update SNMP Credentials: " + cred.getName());
			// Throws EntityNotFoundException when no record has this hash, for example because
			// another user changed or removed it since it was read.
			int idx = findRecord(md5, dataRecords, cred);
			DataRecordDto recordOld = dataRecords.get(idx);

			// Runs before the record is rebuilt so a masked password can be replaced by the old
			// record's stored ciphertext.
			encodePasswords(ds.getId(), recordOld, cred);
			dataRecords.set(idx, record = credentialsToDataRecord(cred));

			// The old name is compared with the new one to decide whether references to it
			// elsewhere must be checked.
			String nameOld = getName(recordOld);

			// check & show a warning message if credential name is used somewhere else
			if (!nameOld.equals(cred.getName())) {
				// A rename is refused with a ServiceException if the old name is still referenced
				// by a device session (IPv4 and IPv6 lists) or by the auto-discovery agent; the
				// throw happens before anything is written.
				validateSnmpSessionsDataSet(1, nameOld, "svc.snmp.credentials.rename.warn", 4);
				validateSnmpSessionsDataSet(6, nameOld, "svc.snmp.credentials.rename.warn", 6);
				validateAutoDiscoveryDataSet(nameOld, "svc.snmp.discovery.credentials.rename.warn");

				logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.credentials.updateName", nameOld, cred);
			}
			else {
				logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.credentials.update", cred);
			}
		}

		// Runs after the add or replace so it catches both a new duplicate and a rename onto an
		// existing name; a failure aborts the save.
		validateUniqueName(dataRecords);

		svcManager.updateDataRecords(getServiceId(), 3, dataRecords);
		// Bumps the version only after updateDataRecords succeeded, and only after commit when a
		// transaction is active.
		credentialsChanged();

		// return saved credentials with hidden passwords
		record.setValue(AUTH_PWD_IDX, cred.getAuthPassword());
		record.setValue(PRIV_PDW_IDX, cred.getPrivacyPassword());

		logService.sendRefresh("svc.snmp.credentials.href");
		// The hash is computed from the record as stored, with encrypted passwords, so the caller
		// can send it back as the token for its next update.
		return dataRecordToCredentials(md5, record, true);
	}

	/**
	 * Throws when any record of the given device watch list names the credentials in value 3;
	 * ipVer is passed only into the warning message.
	 */
	private void validateSnmpSessionsDataSet(int watchListId, String nameOld, String warnCode, int ipVer) {
		List<DataRecordDto> sessions = dataSetDao.getDataRecordsForService("snmp_service", watchListId);

		if (CollectionUtils.isNotEmpty(sessions)) {
			for (DataRecordDto rec : sessions) {
				String credName = rec.getValue(3);
				if (nameOld.equals(credName)) {
					throw new ServiceException(logService.getMessage(warnCode, nameOld, ipVer));
				}
			}
		}
	}

	/**
	 * Same check as validateSnmpSessionsDataSet, but against auto-discovery agent records, where
	 * the credentials name is at AUTO_DISCOVERY_CRED_IDX.
	 */
	private void validateAutoDiscoveryDataSet(String nameOld, String warnCode) {
		List<DataRecordDto> records =
			dataSetDao.getDataRecordsForAgent(100, 1);

		if (CollectionUtils.isNotEmpty(records)) {
			for (DataRecordDto rec : records) {
				String credName = rec.getValue(AUTO_DISCOVERY_CRED_IDX);
				if (nameOld.equals(credName)) {
					throw new ServiceException(logService.getMessage(warnCode, nameOld));
				}
			}
		}
	}

	@Override
	public CredentialRows getCredentialRows(Collection<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return new CredentialRows(List.of(), List.of());
		}

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);
		if (ds == null || ds.getDataRecords() == null) {
			return new CredentialRows(List.of(), List.of());
		}

		String key = dataSetDao.getDataSetKey(ds.getId());
		// With no stored key the encryptor stays null, and decrypt then accepts only values that
		// are not marked as encrypted.
		PasswordEncryptor encryptor = key != null ? new PasswordEncryptor(key) : null;

		List<List<String>> rows = new ArrayList<>();
		List<String> unreadable = new ArrayList<>();
		Set<String> taken = new HashSet<>();

		for (DataRecordDto rec : ds.getDataRecords()) {
			String[] values = rec.getStringValues();
			// Rows are skipped if they are empty or not requested, and if their name was already
			// taken by an earlier row, so each name appears at most once.
			if (values == null || values.length <= 0 || !ids.contains(values[0]) || !taken.add(values[0])) {
				continue;
			}

			// A row needs at least ten values to hold both password slots; a shorter row is
			// reported as unreadable instead of failing on the index.
			if (values.length <= PRIV_PDW_IDX) {
				unreadable.add(values[0]);
				continue;
			}

			try {
				values[AUTH_PWD_IDX] = decrypt(encryptor, values[AUTH_PWD_IDX]);
				values[PRIV_PDW_IDX] = decrypt(encryptor, values[PRIV_PDW_IDX]);
			}
			catch (Exception e) {
				unreadable.add(values[0]);
				continue;
			}

			rows.add(Collections.unmodifiableList(Arrays.asList(values)));
		}

		rows.sort(Comparator.comparing(r -> r.get(0)));
		Collections.sort(unreadable);
		return new CredentialRows(rows, unreadable);
	}

	@Override
	public List<String> mergeCredentialRows(List<List<String>> rows) {
		if (CollectionUtils.isEmpty(rows)) {
			return List.of();
		}

		List<String[]> incoming = new ArrayList<>(rows.size());
		for (List<String> row : rows) {
			// All rows are checked before anything is stored, so one malformed row rejects the
			// whole batch.
			if (row == null || row.size() <= PRIV_PDW_IDX || StringUtils.isBlank(row.get(0))) {
				throw new IllegalArgumentException("Malformed SNMP Credentials record from NFO Central");
			}
			String[] values = new String[row.size()];
			for (int i = 0; i < values.length; i++) {
				// Null values become empty strings so the later Arrays.equals comparison with
				// stored values is not tripped by null versus "".
				values[i] = Objects.toString(row.get(i), "");
			}
			incoming.add(values);
		}

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);
		if (ds == null) {
			ds = new DataSetDto();
			ds.setName(dataSetService.getUniqueDataSetName(null, "SNMP Credentials"));
			ds.setInternal(true);

			svcManager.assignDataSetToWatchList(getServiceId(), 3, ds);
		}

		List<DataRecordDto> records = ds.getDataRecords() != null ?
			new ArrayList<>(ds.getDataRecords()) :
			new ArrayList<>();
		// Obtains or creates the data set key, so incoming plaintext passwords can always be
		// encrypted here.
		PasswordEncryptor encryptor = new PasswordEncryptor(dataSetKey(ds.getId()));

		Map<String, Integer> byName = new HashMap<>();
		for (int i = 0; i < records.size(); i++) {
			// putIfAbsent keeps the first index when stored records share a name, so only that
			// record is compared and replaced.
			byName.putIfAbsent(getName(records.get(i)), i);
		}

		List<String> changed = new ArrayList<>();
		for (String[] values : incoming) {
			String name = values[0];
			Integer idx = byName.get(name);
			// Example: if stored row "core" decrypts to exactly the incoming values it is skipped;
			// if only its privacy password differs, it is rewritten and "core" is reported as
			// changed.
			if (idx != null && sameRecord(records.get(idx), values, encryptor)) {
				continue;
			}

			String[] stored = values.clone();
			stored[AUTH_PWD_IDX] = encrypt(encryptor, values[AUTH_PWD_IDX]);
			stored[PRIV_PDW_IDX] = encrypt(encryptor, values[PRIV_PDW_IDX]);

			DataRecordDto rec = new DataRecordDto(stored);
			if (idx == null) {
				// The new position is recorded so a later incoming row with the same name replaces
				// this record instead of adding a second one.
				byName.put(name, records.size());
				records.add(rec);
			}
			else {
				// Keeps the stored record id when replacing.
				rec.setId(records.get(idx).getId());
				records.set(idx, rec);
			}
			changed.add(name);
		}

		if (changed.isEmpty()) {
			return List.of();
		}

		svcManager.updateDataRecords(getServiceId(), 3, records);
		credentialsChanged();
		logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.credentials.central", String.join(", ", changed));
		logService.sendRefresh("svc.snmp.credentials.href");
		return changed;
	}

	private static boolean sameRecord(DataRecordDto rec, String[] values, PasswordEncryptor encryptor) {
		// Compares a stored record with plaintext incoming values by decrypting the stored
		// password slots first; a length mismatch or a decryption failure counts as different, so
		// the row gets rewritten.
		String[] current = rec.getStringValues();
		if (current == null || current.length != values.length) {
			return false;
		}
		try {
			current[AUTH_PWD_IDX] = decrypt(encryptor, current[AUTH_PWD_IDX]);
			current[PRIV_PDW_IDX] = decrypt(encryptor, current[PRIV_PDW_IDX]);
		}
		catch (Exception e) {
			return false;
		}
		return Arrays.equals(current, values);
	}

	/**
	 * Returns the data set's encryption key and generates and saves a new one when none exists
	 * yet; a data set id of 0 is rejected.
	 */
	private String dataSetKey(long dsId) {
		if (dsId == 0) {
			throw new NfiException("Unknown SNMP Credentials data set ID");
		}
		String key = dataSetDao.getDataSetKey(dsId);
		if (key == null) {
			key = KeyGenerators.string().generateKey();
			dataSetDao.saveDataSetKey(dsId, key);
		}
		return key;
	}

	/**
	 * Without an encryptor, plain values pass through unchanged, but a value that CryptoUtils
	 * marks as encrypted cannot be read and raises IllegalStateException.
	 */
	private static String decrypt(PasswordEncryptor encryptor, String pwd) {
		if (encryptor != null) {
			return encryptor.decrypt(pwd);
		}
		if (CryptoUtils.isEncrypted(pwd)) {
			// password is encrypted, but key is not found
			throw new IllegalStateException("SNMP credentials key is not found");
		}
		return pwd;
	}

	@Override
	public long getCredentialsVersion() {
		return credentialsVersion.get();
	}

	/**
	 * When a Spring transaction is in progress the increment waits for afterCommit, so a rollback
	 * leaves the version unchanged and readers never see the new version before the data;
	 * otherwise it increments at once.
	 */
	private void credentialsChanged() {
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					credentialsVersion.incrementAndGet();
				}
			});
		}
		else {
			credentialsVersion.incrementAndGet();
		}
	}

	/**
	 * Replaces the plaintext passwords on credNew with what should be stored. For a new record
	 * both are encrypted; for an update, a masked value keeps the old record's stored ciphertext
	 * and any other value is encrypted as new.
	 */
	private void encodePasswords(long dsId, DataRecordDto recordOld, SnmpCredentials credNew) {
		PasswordEncryptor encryptor = new PasswordEncryptor(dataSetKey(dsId));

		if (recordOld == null) {
			credNew.setAuthPassword(encrypt(encryptor, credNew.getAuthPassword()));
			credNew.setPrivacyPassword(encrypt(encryptor, credNew.getPrivacyPassword()));
		}
		else {
			// password is updated iff not hidden
			if ("**********".equals(credNew.getAuthPassword())) {
				credNew.setAuthPassword(recordOld.getValue(AUTH_PWD_IDX));
			}
			else {
				credNew.setAuthPassword(encrypt(encryptor, credNew.getAuthPassword()));
			}

			// and the privacy password as well
			if ("**********".equals(credNew.getPrivacyPassword())) {
				credNew.setPrivacyPassword(recordOld.getValue(PRIV_PDW_IDX));
			}
			else {
				credNew.setPrivacyPassword(encrypt(encryptor, credNew.getPrivacyPassword()));
			}
		}
	}

	/**
	 * Decrypts passwords in place. If the key is missing, it only logs an error and the values
	 * stay as stored.
	 */
	private void decodePasswords(long dsId, List<SnmpCredentials> credentials) {
		String key = dataSetDao.getDataSetKey(dsId);
		if (key != null) {
			PasswordEncryptor encryptor = new PasswordEncryptor(key);

			for (SnmpCredentials cred : credentials) {
				cred.setAuthPassword(encryptor.decrypt(cred.getAuthPassword()));
				cred.setPrivacyPassword(encryptor.decrypt(cred.getPrivacyPassword()));
			}
		}
		else {
			log.error("SNMP credentials key in not found");
		}
	}

	/**
	 * Null and empty passwords are stored as they are, so an unused password slot stays empty, and
	 * dataRecordToCredentials later reads it back as null.
	 */
	private static String encrypt(PasswordEncryptor encryptor, String pwd) {
		return StringUtils.isNotEmpty(pwd) ? encryptor.encrypt(pwd) : pwd;
	}

	/**
	 * Returns the index of the record whose MD5 hash equals the credentials hash. It checks
	 * position id - 1 first and then scans every record, so a matching hash is still found if the
	 * list has shifted.
	 */
	private static int findRecord(MessageDigest msgDigest, List<DataRecordDto> dataRecords, SnmpCredentials cred) {
		// first try the proposed id
		if (cred.getId() > 0 && cred.getId() <= dataRecords.size()) {
			DataRecordDto candidate = dataRecords.get(cred.getId() - 1);
			if (getHash(msgDigest, candidate).equals(cred.getHash())) {
				return cred.getId() - 1;
			}
		}

		// brute force search
		for (int i = 0; i < dataRecords.size(); i++) {
			if (getHash(msgDigest, dataRecords.get(i)).equals(cred.getHash())) {
				return i;
			}
		}

		// No record matches the hash, meaning the record read by the caller no longer exists in
		// that form.
		throw new EntityNotFoundException("Concurrent SNMP Credentials modification");
	}

	/**
	 * Rejects unsupported combinations and normalises fields in place: blanks become null, and
	 * fields that do not apply get UNDEFINED so credentialsToDataRecord can call getId on every
	 * enum.
	 */
	private static void validateCredentials(SnmpCredentials cred) {
		cred.setName(StringUtils.stripToNull(cred.getName()));
		if (cred.getName() == null) {
			throw new IllegalArgumentException("SNMP Credentials ID is a required field");
		}

		// Only versions 1 and 3 are accepted; any other value, such as 2, ends in the default
		// branch.
		switch (cred.getVersion()) {
			case 1:
			case 3:
				cred.setCommunity(StringUtils.stripToNull(cred.getCommunity()));
				cred.setEngineID(StringUtils.stripToNull(cred.getEngineID()));
				cred.setUserName(StringUtils.stripToNull(cred.getUserName()));

				if (cred.getVersion() == 3) {
					if (cred.getSecurityModel() != SnmpSecurityModel.USM) {
						throw new IllegalArgumentException("Unsupported SNMP Security Model: " + cred.getSecurityModel());
					}
					if (cred.getSecurityLevel() == null) {
						throw new IllegalArgumentException("SNMP Security Level is a required field");
					}
					if (cred.getUserName() == null) {
						throw new IllegalArgumentException("SNMP Credentials User name is a required field");
					}
					if (cred.getCommunity() != null) {
						throw new IllegalArgumentException("SNMP Credentials Community is not supported");
					}

					// The security level decides which auth and privacy fields must be present and
					// which must be absent; for example, authNoPriv with a privacy password is
					// rejected as not supported.
					switch (cred.getSecurityLevel()) {
						case noAuthNoPriv:
							validateRequiredFields(cred, false, false);
							break;

						case authNoPriv:
							validateRequiredFields(cred, true, false);
							break;

						case authPriv:
							validateRequiredFields(cred, true, true);
							break;

						default:
							throw new IllegalArgumentException("Unsupported SNMP Security Level: " + cred.getSecurityLevel());
					}

					validateEngineID(cred);
				}
				else {
					// Version 1 credentials may carry only a name and a community, so any version
					// 3 field is an error.
					if (cred.getSecurityModel() != null || cred.getSecurityLevel() != null || cred.getUserName() != null ||
						cred.getAuthProtocol() != null || cred.getAuthPassword() != null ||
						cred.getPrivacyProtocol() != null || cred.getPrivacyPassword() != null ||
						cred.getEngineID() != null) {
						throw new IllegalArgumentException(
							"SNMP Credentials version " + cred.getVersion() + " contains some unsupported fields");
					}

					cred.setSecurityModel(SnmpSecurityModel.UNDEFINED);
					cred.setSecurityLevel(SnmpSecurityLevel.UNDEFINED);
					cred.setAuthProtocol(SnmpAuthProtocol.UNDEFINED);
					cred.setPrivacyProtocol(SnmpPrivacyProtocol.UNDEFINED);
				}

				break;

			default:
				throw new IllegalArgumentException("Unsupported SNMP version: " + cred.getVersion());
		}
	}

	private static void validateEngineID(SnmpCredentials cred) {
		if (cred.getEngineID() != null && !ValidationUtils.isValidSnmpEngineID(cred.getEngineID())) {
			throw new IllegalArgumentException(
				"Unsupported Engine ID: must be between 5 and 32 octets long in hexadecimal form");
		}
	}

	/**
	 * For each of the authentication and privacy pairs, a required protocol and password must be
	 * present and a disallowed one absent. A missing disallowed protocol is set to UNDEFINED. A
	 * password that is present must be 8 to 256 characters of ASCII, so "short1" fails the minimum
	 * and a 257-character value fails the maximum.
	 */
	private static void validateRequiredFields(SnmpCredentials cred, boolean authentication, boolean privacy) {
		if (cred.getAuthProtocol() == null) {
			if (authentication) {
				throw new IllegalArgumentException("SNMP Credentials Authentication protocol is a required field");
			}
			cred.setAuthProtocol(SnmpAuthProtocol.UNDEFINED);
		}
		else if (!authentication) {
			throw new IllegalArgumentException("SNMP Credentials Authentication protocol is not supported");
		}

		if (StringUtils.isEmpty(cred.getAuthPassword())) {
			if (authentication) {
				throw new IllegalArgumentException("SNMP Credentials Authentication password is a required field");
			}
		}
		else if (!authentication) {
			throw new IllegalArgumentException("SNMP Credentials Authentication password is not supported");
		}
		else if (cred.getAuthPassword().length() > SNMP_PASSWORD_LEN_MAX) {
			throw new IllegalArgumentException("SNMP Credentials Authentication password length too long");
		}
		else if (cred.getAuthPassword().length() < SNMP_PASSWORD_LEN_MIN) {
			throw new IllegalArgumentException("SNMP Credentials Authentication password must be at least 8 characters in length");
		}
		else {
			try {
				// password must be an ASCII string
				ASCIIUtils.encode(cred.getAuthPassword());
			}
			catch (EncodingException e) {
				throw new IllegalArgumentException("SNMP Credentials Authentication password has non ASCII character");
			}
		}

		if (cred.getPrivacyProtocol() == null) {
			if (privacy) {
				throw new IllegalArgumentException("SNMP Credentials Privacy protocol is a required field");
			}
			cred.setPrivacyProtocol(SnmpPrivacyProtocol.UNDEFINED);
		}
		else if (!privacy) {
			throw new IllegalArgumentException("SNMP Credentials Privacy protocol is not supported");
		}

		if (StringUtils.isEmpty(cred.getPrivacyPassword())) {
			if (privacy) {
				throw new IllegalArgumentException("SNMP Credentials Privacy password is a required field");
			}
		}
		else if (!privacy) {
			throw new IllegalArgumentException("SNMP Credentials Privacy password is not supported");
		}
		else if (cred.getPrivacyPassword().length() > SNMP_PASSWORD_LEN_MAX) {
			throw new IllegalArgumentException("SNMP Credentials Privacy password length too long");
		}
		else if (cred.getPrivacyPassword().length() < SNMP_PASSWORD_LEN_MIN) {
			throw new IllegalArgumentException("SNMP Credentials Privacy password must be at least 8 characters in length");
		}
		else {
			try {
				// password must be an ASCII string
				ASCIIUtils.encode(cred.getPrivacyPassword());
			}
			catch (EncodingException e) {
				throw new IllegalArgumentException("SNMP Credentials Privacy password has non ASCII character");
			}
		}
	}

	/**
	 * Reports the first name seen a second time, in record order.
	 */
	private static void validateUniqueName(List<DataRecordDto> dataRecords) {
		Set<String> names = new HashSet<>();

		for (DataRecordDto rec : dataRecords) {
			if (!names.add(getName(rec))) {
				throw new IllegalArgumentException("SNMP Credentials duplicate IDs: " + rec.getValue(0));
			}
		}
	}

	@Override
	public void deleteCredentials(String hash) {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 3);

		if (ds == null) {
			throw new EntityNotFoundException("SNMP Credentials Data set not found");
		}

		List<DataRecordDto> dataRecords = ds.getDataRecords();

		if (CollectionUtils.isNotEmpty(dataRecords)) {
			MessageDigest md5 = getMD5();

			for (int i = 0; i < dataRecords.size(); i++) {
				DataRecordDto rec = dataRecords.get(i);

				if (getHash(md5, rec).equals(hash)) {
					String name = getName(rec);

					// check & show a warning message if credential name is used somewhere else
					validateSnmpSessionsDataSet(1, name, "svc.snmp.credentials.delete.warn", 4);
					validateSnmpSessionsDataSet(6, name, "svc.snmp.credentials.delete.warn", 6);
					validateAutoDiscoveryDataSet(name, "svc.snmp.discovery.credentials.delete.warn");

					log.debug("Remove SNMP Credentials: " + name);

					// Removes the record from the list the DAO returned and writes that whole list
					// back.
					dataRecords.remove(i);
					svcManager.updateDataRecords(getServiceId(), 3, dataRecords);
					credentialsChanged();

					logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.credentials.delete", name);
					logService.sendRefresh("svc.snmp.credentials.href");
					return;
				}
			}
		}

		throw new EntityNotFoundException("SNMP Credentials not found");
	}

	@Override
	public Map<String, SnmpDeviceGroup> getDeviceGroups(boolean withDevicesCounter) {
		Map<String, SnmpDeviceGroup> groups = new HashMap<>();
		snmpDao.getAllGroups().forEach(g -> groups.put(g.getName(), new SnmpDeviceGroup(g)));

		if (withDevicesCounter) {
			countDevices(groups, 1);
			countDevices(groups, 6);
		}

		return groups;
	}

	@Override
	public void saveDeviceGroup(SnmpDeviceGroup group) {
		group.setName(StringUtils.trimToNull(group.getName()));
		group.setDescription(StringUtils.trimToNull(group.getDescription()));

		if (group.getName() == null) {
			throw new IllegalArgumentException("Group name is a required field");
		}

		// Semicolons are refused because device records store several group names joined by ';',
		// and a name containing one would be split into different names.
		if (group.getName().indexOf(';') >= 0) {
			throw new IllegalArgumentException(
				"Invalid character: Group names cannot include semicolons (;)");
		}

		snmpDao.saveGroup(new SnmpDeviceGroupDto(group));

		log.info("Save group: " + group.getName());
		logService.sendRefresh("svc.snmp.group.href");
	}

	@Override
	public void deleteDeviceGroup(SnmpDeviceGroup group) {
		if (StringUtils.isBlank(group.getName())) {
			throw new IllegalArgumentException("Group name cannot be empty");
		}

		// check if group is in use in SNMP IPv4 devices watch list
		if (hasServiceDeviceGroup(group.getName(), 1)) {
			throw new IllegalArgumentException(GROUP_DELETE_FAIL_PREFIX + "SNMP IPv4 devices watch list");
		}

		// check if group is in use in SNMP IPv6 devices watch list
		if (hasServiceDeviceGroup(group.getName(), 6)) {
			throw new IllegalArgumentException(GROUP_DELETE_FAIL_PREFIX + "SNMP IPv6 devices watch list");
		}

		// check if group is in use in OID set
		if (hasModuleDeviceGroup(group.getName(), 10103, 1, 3)) {
			throw new IllegalArgumentException(GROUP_DELETE_FAIL_PREFIX + "OID set");
		}

		// check if group is in use by auto-discovery agent
		if (hasAutoDiscoverAgentDeviceGroup(group.getName(), 2, AUTO_DISCOVERY_MAP_GROUP_IDX)) {
			throw new IllegalArgumentException(GROUP_DELETE_FAIL_PREFIX + "auto-discovery agent");
		}

		snmpDao.deleteGroup(new SnmpDeviceGroupDto(group));

		log.info("Delete group: " + group.getName());
		logService.sendRefresh("svc.snmp.group.href");
	}

	/**
	 * Group names that are not in the map are ignored, so stale names in device records do not
	 * create entries.
	 */
	private void countDevices(Map<String, SnmpDeviceGroup> groups, int watchListId) {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", watchListId);
		if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
			return;
		}

		for (DataRecordDto rec : ds.getDataRecords()) {
			String groupName = rec.getValue(4);

			if (StringUtils.isNotEmpty(groupName)) {
				Arrays.stream(StringUtils.split(groupName, ';')).forEach(g -> {
					SnmpDeviceGroup group = groups.get(g);
					if (group != null) {
						group.incrementDevices();
					}
				});
			}
		}
	}

	private boolean hasServiceDeviceGroup(String name, int watchListId) {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", watchListId);

		return hasDeviceGroup(name, ds, 4);
	}

	private boolean hasModuleDeviceGroup(String name, int moduleId, int watchListId, int groupIdx) {
		DataSetDto ds = dataSetDao.getDataSetForModule(moduleId, watchListId);

		return hasDeviceGroup(name, ds, groupIdx);
	}

	private boolean hasAutoDiscoverAgentDeviceGroup(String name, int wlId, int groupIdx) {
		DataSetDto ds = dataSetDao.getDataSetForAgent(100, wlId);

		return hasDeviceGroup(name, ds, groupIdx);
	}

	/**
	 * Splits each record's group value on ';' and needs an exact, case-sensitive match of one
	 * part; a missing data set or one with no records means no use.
	 */
	private static boolean hasDeviceGroup(String name, DataSetDto ds, int groupIdx) {
		if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
			return false;
		}

		for (DataRecordDto rec : ds.getDataRecords()) {
			String groups = rec.getValue(groupIdx);

			if (StringUtils.isNotEmpty(groups)) {
				for (String g : StringUtils.split(groups, ';')) {
					if (Objects.equals(name, g)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public List<SnmpTrap> getAllTraps() {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 4);
		if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
			return Collections.emptyList();
		}

		long version = ds.getModifiedDate().getTime();
		List<SnmpTrap> traps = new ArrayList<>(ds.getDataRecords().size());
		for (DataRecordDto rec : ds.getDataRecords()) {
			SnmpTrap trap = toTrap(rec);
			trap.setVersion(version);
			traps.add(trap);
		}

		return traps;
	}

	@Override
	public void saveTrap(SnmpTrap trap)
		throws ConcurrentModificationException, IllegalArgumentException, WatchListException {
		if (!InetAddressUtils.isValidPort(trap.getPort())) {
			throw new IllegalArgumentException("Invalid SNMP Trap Input port: " + trap.getPort());
		}

		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 4);

		if (ds == null) {
			// An update can only target an existing data set, so a positive id with no data set is
			// an error rather than an add.
			if (trap.getId() > 0) {
				throw new IllegalArgumentException("SNMP Trap Input empty data set, cannot update " + trap.getId());
			}

			log.debug("SNMP Trap Inputs data set not found, creating a new one");
			ds = new DataSetDto();
			ds.setName(dataSetService.getUniqueDataSetName(null, "SNMP Trap Inputs"));

			svcManager.assignDataSetToWatchList(getServiceId(), 4, ds);
		}
		else {
			log.debug("SNMP Trap Inputs data set found: " + ds.getId());

			if (trap.getId() > 0) {
				if (trap.getVersion() != ds.getModifiedDate().getTime()) {
					throw new ConcurrentModificationException(
						"SNMP Trap Inputs concurrent modification, please refresh the page and try again");
				}

				if (trap.getId() > ds.getTotal()) {
					throw new IllegalArgumentException("SNMP Trap Input invalid ID: " + trap.getId());
				}
			}
		}

		List<DataRecordDto> dataRecords = ds.getDataRecords();
		if (dataRecords == null) {
			dataRecords = new ArrayList<>(1);
		}

		DataRecordDto record = toDataRecord(trap);
		if (trap.getId() <= 0) {
			log.debug("Add new SNMP Trap Input: port=" + trap.getPort() + " descr=" + trap.getDescription());
			dataRecords.add(record);

			logService.saveCtrlLog(
				LogLevel.INFO, "svc.snmp.trap.save", trap.getPort(), trap.isEnabled(), trap.getDescription());
		}
		else {
			log.debug("Update SNMP Trap Input: port=" + trap.getPort() + " descr=" + trap.getDescription());
			int idx = trap.getId() - 1;
			// set returns the replaced record, which is converted so the log shows old and new
			// values.
			SnmpTrap trapOld = toTrap(dataRecords.set(idx, record));

			logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.trap.update",
								   trap.getPort(), trap.isEnabled(), trap.getDescription(),
								   trapOld.getPort(), trapOld.isEnabled(), trapOld.getDescription());
		}

		// Keeps the list ordered by port, then case-sensitive description, then enabled before
		// disabled because false sorts first. Positions, and so trap ids, can change after each
		// save.
		dataRecords.sort((r1, r2) -> {
			int cmp = Integer.compare(getPort(r1), getPort(r2));
			if (cmp != 0) {
				return cmp;
			}

			cmp = Strings.CS.compare(r1.getValue(1), r2.getValue(1));
			if (cmp != 0) {
				return cmp;
			}

			return Boolean.compare(r1.isComment(), r2.isComment());
		});

		svcManager.updateDataRecords(getServiceId(), 4, dataRecords);
	}

	@Override
	public void deleteTrap(SnmpTrap trap) {
		DataSetDto ds = dataSetDao.getDataSetForService("snmp_service", 4);

		if (ds == null || CollectionUtils.isEmpty(ds.getDataRecords())) {
			throw new IllegalArgumentException("SNMP Trap Inputs watch list is empty");
		}

		if (trap.getId() <= 0 || trap.getId() > ds.getDataRecords().size()) {
			throw new IllegalArgumentException("SNMP Trap Input delete failed, invalid ID " + trap.getId());
		}

		if (trap.getVersion() != ds.getModifiedDate().getTime()) {
			throw new ConcurrentModificationException(
				"SNMP Trap Inputs concurrent modification, please refresh the page and try again");
		}

		trap = toTrap(ds.getDataRecords().remove(trap.getId() - 1));
		svcManager.updateDataRecords(getServiceId(), 4, ds.getDataRecords());
		logService.saveCtrlLog(
			LogLevel.INFO, "svc.snmp.trap.deleted", trap.getPort(), trap.isEnabled(), trap.getDescription());
	}

	/**
	 * Disabled records are stored commented out, so the marker is removed before parsing; a
	 * non-numeric port throws NumberFormatException.
	 */
	private static int getPort(DataRecordDto rec) {
		String port = rec.getValue(0);

		if (rec.isComment()) {
			port = WatchListUtils.uncomment(port);
		}

		return Integer.parseInt(port);
	}

	/**
	 * A commented record is read as a disabled trap input; values 0 and 1 are port and
	 * description.
	 */
	private static SnmpTrap toTrap(DataRecordDto rec) {
		String[] values = rec.getStringValues();
		boolean disabled = rec.isComment();

		if (disabled) {
			WatchListUtils.uncomment(values);
		}

		int port = Integer.parseInt(values[0]);
		String description = values[1];
		return new SnmpTrap(rec.getId(), port, description, !disabled);
	}

	private static DataRecordDto toDataRecord(SnmpTrap trap) {
		DataRecordDto rec = new DataRecordDto(new String[] {
			Integer.toString(trap.getPort()),
			trap.getDescription()
		});

		// Disabled inputs are stored as commented records, which toTrap and getPort undo on
		// reading.
		if (!trap.isEnabled()) {
			rec.comment(true);
		}

		return rec;
	}

	/**
	 * A missing MD5 provider is turned into an unchecked NfiException.
	 */
	private static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance("md5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new NfiException(e.toString());
		}
	}

	private static String getName(DataRecordDto rec) {
		return rec.getValue(0);
	}

	/**
	 * Hashes the raw record values; any change to any value, including the encrypted passwords,
	 * gives a different token.
	 */
	private static String getHash(MessageDigest msgDigest, DataRecordDto rec) {
		return ByteUtils.byteArrayToString(msgDigest.digest(rec.getValues()));
	}

	/**
	 * Reads the ten-value layout written by credentialsToDataRecord. Value 2 is the engine ID for
	 * version 3 and the community otherwise, and an empty password is returned as null whether or
	 * not passwords are hidden.
	 */
	private static SnmpCredentials dataRecordToCredentials(MessageDigest msgDigest, DataRecordDto dto, boolean hidePasswords) {
		SnmpCredentials cred = new SnmpCredentials();
		String[] values = dto.getStringValues();

		cred.setId(dto.getId());
		cred.setName(values[0]);
		cred.setVersion(Byte.parseByte(values[1]));
		if (cred.getVersion() == 3) {
			cred.setEngineID(values[2]);
		}
		else {
			cred.setCommunity(values[2]);
		}
		cred.setSecurityModel(SnmpSecurityModel.getById(Byte.parseByte(values[3])));
		cred.setSecurityLevel(SnmpSecurityLevel.getById(Byte.parseByte(values[4])));
		cred.setUserName(values[5]);
		cred.setAuthProtocol(SnmpAuthProtocol.getById(Byte.parseByte(values[6])));
		cred.setAuthPassword(values[7].isEmpty() ? null : hidePasswords ? "**********" : values[7]);
		cred.setPrivacyProtocol(SnmpPrivacyProtocol.getById(Byte.parseByte(values[8])));
		cred.setPrivacyPassword(values[9].isEmpty() ? null : hidePasswords ? "**********" : values[9]);

		cred.setHash(getHash(msgDigest, dto));
		// Leaves the shared digest clean for the next record converted with the same instance.
		msgDigest.reset();

		return cred;
	}

	/**
	 * Writes ten values in a fixed order that AUTH_PWD_IDX, PRIV_PDW_IDX and
	 * dataRecordToCredentials depend on; the passwords must already be encrypted by the caller.
	 */
	private static DataRecordDto credentialsToDataRecord(SnmpCredentials cred) {
		DataRecordDto rec = new DataRecordDto(new String[] {
			cred.getName(),
			String.valueOf(cred.getVersion()),
			(cred.getVersion() == 3) ? cred.getEngineID() : cred.getCommunity(),
			String.valueOf(cred.getSecurityModel().getId()),
			String.valueOf(cred.getSecurityLevel().getId()),
			cred.getUserName(),
			String.valueOf(cred.getAuthProtocol().getId()),
			cred.getAuthPassword(),
			String.valueOf(cred.getPrivacyProtocol().getId()),
			cred.getPrivacyPassword()
		});

		rec.setId(cred.getId());
		return rec;
	}

}

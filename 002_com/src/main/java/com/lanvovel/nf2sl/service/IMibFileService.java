package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IMibFileDao;
import com.lanvovel.nf2sl.data.dto.MibFileDto;
import com.lanvovel.nf2sl.service.entity.SystemMIB;
import com.lanvovel.nf2sl.service.exception.MibFileNotFound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides tools for managing MIB files for SNMP Service
 */
public interface IMibFileService extends IWatchListListener, IServerListener {

	/**
	 * Log service name
	 */
	String SNMP_SVC_INTERNAL_NAME = "snmp_service";
	/**
	 * Convention for SNMP Service watch list ID
	 */
	int SNMP_SVC_MIB_WL_ID = 2;

	/**
	 * Sets Dao for retrieving MibFile related items
	 *
	 * @param mibFileDao mibFileDao implementation
	 */
	@Required
	void setMibFileDao(IMibFileDao mibFileDao);

	/**
	 * Sets {@link IDataSetService} for getting data sets when formatting WLs
	 *
	 * @param dsService IDataSetService implementation
	 */
	@Required
	void setDataSetService(IDataSetService dsService);

	/**
	 * Sets service manager for sending messages to PCE server
	 *
	 * @param servicesManager IServicesManager implementation
	 */
	@Required
	void setServicesManager(IServicesManager servicesManager);

	/**
	 * Sets {@link ISnmpOidService} implementation
	 *
	 * @param snmpOidService ISnmpOidService implementation
	 */
	@Required
	void setSnmpOidService(ISnmpOidService snmpOidService);

	/**
	 * Sets the directory where MIB files should be stored
	 *
	 * @param mibFilesDir MIB files directory
	 */
	@Required
	void setMibFilesDir(String mibFilesDir);

	/**
	 * Sets the directory where system MIB files should be stored
	 *
	 * @param systemMibFiles system MIB files directory
	 */
	@Required
	void setSystemMibFilesDir(String systemMibFiles);

	/**
	 * Returns path where MIB files are located
	 *
	 * @return path to MIB files
	 */
	String getMibFilesDir();

	/**
	 * Returns all modules MIB files
	 *
	 * @return MibFiles list
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 30)
	List<MibFileDto> getAllMibFiles();

	/**
	 * Returns all system defined MIB files
	 *
	 * @return system MIBs list
	 */
	List<SystemMIB> getSystemMIBs();

	/**
	 * Finds MibFile instance that matches the given ID
	 *
	 * @param id the id of MIB file
	 * @return MibFileDto with given id
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class, timeout = 30)
	MibFileDto getMibFile(long id) throws MibFileNotFound;

	/**
	 * Uploads the MIB file to local storage and makes it available for SNMP service
	 *
	 * @param origFileName original file name
	 * @param content      MIB file content
	 * @return MIB File DTO with values about uploaded MIB file
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	MibFileDto uploadMibFile(String origFileName, InputStream content) throws IOException;

	/**
	 * Enables or disables the MIB file with specified ID and optionally updates the upstream
	 * SNMP Service
	 *
	 * @param mibFileId id of MIB file to enable or disable
	 * @param enable    true or false
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	void enableMibFile(long mibFileId, boolean enable);

	/**
	 * Deletes the MIB file and updates upstream SNMP Service
	 *
	 * @param mibFileId id of MIB file to delete
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	void deleteMibFile(long mibFileId) throws IOException;

	/**
	 * Exports all MIB files as a package to the provided output stream
	 *
	 * @param out output stream
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	void exportAllMibFiles(OutputStream out) throws IOException;

	/**
	 * Synchronizes all MIB files in the local storage with MIBFile items in database
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	void synchronizeMibFiles();

	/**
	 * Redeclared only to add a transaction. REQUIRES_NEW suspends any transaction of the caller
	 * that sends the notification and runs this callback in its own. Its commit or rollback
	 * therefore does not depend on the sender's, and a failure here does not roll back the
	 * watch-list send. rollbackFor Throwable makes checked exceptions roll back too.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	void onWatchListsSend();

	/**
	 * The same separate read-write transaction applies when the server is found. onServerStart and
	 * onServerStop are not redeclared here, and neither this interface nor IServerListener has a
	 * type-level annotation. Those two callbacks therefore get no transaction from these
	 * declarations.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	void onServerFound();

	/**
	 * Runs in its own new transaction, so work done here commits even if the notifying caller's
	 * transaction rolls back.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	void onServerNotFound();
}

/*
 * Manages MIB files kept in a directory and registered through a DAO, and copies the enabled ones
 * into the data set of watch list 2 of the "snmp_service" service before refreshing the SNMP OID
 * forest. Upload, enable and delete change the disk and the DAO first, then call updateDataSet.
 * Upload and delete snapshot the previous file with MibFileBackup and restore it on any exception.
 * synchronizeMibFiles registers readable files found on disk, and updateDataSet drops
 * registrations whose files are gone. setMibFilesDir must run before the other members, since it
 * also derives the backup directory.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IMibFileDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.MibFileDto;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IMibFileService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.ISnmpOidService;
import com.lanvovel.nf2sl.service.entity.SystemMIB;
import com.lanvovel.nf2sl.service.exception.MibFileNotFound;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.MibParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public class MibFileService implements IMibFileService {

	private static final Log log = LogFactory.getLog(MibFileService.class);
	/**
	 * System MIBs are recognised by this suffix, which is stripped to form the reported name.
	 */
	private static final String SYS_MIB_EXT = ".txt";
	/**Service file in the MIB directory, not registered as a MIB*/
	private static final String INDEX_FILE = ".index";
	
	private IMibFileDao dao;
	private IDataSetService dataSetService;
	private IServicesManager servicesManager;
	private ISnmpOidService snmpOidService;
	private IApplicationLogService logService;
	
	private String systemMibFilesDir;
	/**
	 * Once set through setMibFilesDir this always ends with a separator, so plain concatenation
	 * builds child paths.
	 */
	private String mibFilesDir;
	private String mibFilesDirBak;
	
	
	@Override
	public void setMibFileDao(IMibFileDao dao) {
		this.dao = dao;
	}

	@Override
	public void setDataSetService(IDataSetService dataSetService) {
		this.dataSetService = dataSetService;
	}

	@Override
	public void setServicesManager(IServicesManager servicesManager) {
		this.servicesManager = servicesManager;
	}

	@Override
	public void setSnmpOidService(ISnmpOidService snmpOidService) {
		this.snmpOidService = snmpOidService;
	}

	@Required
	public void setLogService(IApplicationLogService logService) {
		this.logService = logService;
	}

	@Override
	public void setMibFilesDir(String mibFilesDir) {
		// The trailing separator makes the "bak" concatenation a subdirectory: "/opt/mibs" becomes
		// "/opt/mibs/", and the backup directory becomes "/opt/mibs/bak/".
		this.mibFilesDir = mibFilesDir.endsWith(File.separator) ? 
				mibFilesDir : (mibFilesDir + File.separatorChar);
		this.mibFilesDirBak = this.mibFilesDir + "bak" + File.separatorChar;
	}

	@Override
	public void setSystemMibFilesDir(String systemMybFilesDir) {
		this.systemMibFilesDir = systemMybFilesDir;
	}
	
	@Override
	public String getMibFilesDir() {
		return mibFilesDir;
	}

	@Override
	public List<MibFileDto> getAllMibFiles() {
		return dao.getAllMibFiles();
	}

	@Override
	public List<SystemMIB> getSystemMIBs() {
		File dir = new File(systemMibFilesDir);
		// listFiles returns null when the directory is missing or unreadable; that case falls to
		// the else branch and yields an empty list.
		File[] mibFiles = dir.listFiles(f -> f.isFile() && f.getName().endsWith(SYS_MIB_EXT));
		if (mibFiles != null) {
			MibParser parser = new MibParser();
			List<SystemMIB> mibList = new ArrayList<>(mibFiles.length);
			for (File f : mibFiles) {
				SystemMIB mib = new SystemMIB();
				// For example, "IF-MIB.txt" becomes "IF-MIB".
				mib.setName(f.getName().substring(0, f.getName().length() - SYS_MIB_EXT.length()));
				mib.setLastUpdated(parser.getLastUpdated(f));
				mibList.add(mib);
			}
			mibList.sort((f1, f2) ->
					f1.getName().compareToIgnoreCase(f2.getName()));
			return mibList;
		} else {
			log.error("System MIBs read failed");
			return Collections.emptyList();
		}
	}
	
	@Override
	public MibFileDto getMibFile(long id) throws MibFileNotFound {
		// Turns a DAO null into MibFileNotFound; enableMibFile and deleteMibFile rely on this and
		// let it propagate.
		MibFileDto mib = dao.getMibFile(id);
		if (mib != null) {
			return mib;
		} else {
			throw new MibFileNotFound();
		}
	}
	
	@Override
	public MibFileDto uploadMibFile(String fileName, InputStream input) throws IOException {
		if (StringUtils.isEmpty(fileName)) {
			throw new IllegalArgumentException("MIB file name is not provided");
		}
		// Rejects names that resolve outside the MIB directory before anything touches the disk or
		// the DAO.
		checkMibFileName(fileName);
		
		// An existing registration with the same name is reused, so the upload replaces that MIB
		// rather than adding a second record.
		MibFileDto dto = dao.getMibFile(fileName);
		MibFileBackup mibBackup = new MibFileBackup(dto);
		try {
			Date curDate = new Date();
			if (dto != null) {
				// Re-uploading an existing name only succeeds if backup() leaves no file at the
				// original path, because the existence check below rejects any file already there.
				mibBackup.backup();
			} else {
				dto = new MibFileDto();
				dto.setEnabled(true);
				dto.setEnabledDate(curDate);
				if (log.isDebugEnabled()) {
					log.debug("Uploading new MIB file: " + fileName);
				}
			}
			dto.setUploadDate(curDate);
			dto.setFileName(fileName);
			
			File mibFileNew = new File(mibFilesDir, fileName);
			// This also rejects a file that is on disk but not registered in the DAO.
			if (mibFileNew.exists()) {
				throw new IllegalArgumentException("MIB file with the same name already exists: " + fileName);
			}
			// The new file is recorded only after the existence check, so restore() never deletes
			// a file this call did not write.
			mibBackup.setMibFileNew(mibFileNew);
			
			// The file is written before the DAO save so that removeMibsWithoutFiles inside
			// updateDataSet finds it and keeps the record.
			FileUtils.copyInputStreamToFile(input, mibFileNew);
			dao.saveOrUpdateMibFile(dto);
			updateDataSet(true);
			logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.mib.upload", fileName);
			logService.sendRefresh("svc.snmp.mib.href");
			return dto;
		} catch (Exception e) {
			// The rethrow keeps the declared IOException signature, because Java's precise rethrow
			// only lets checked exceptions from the try block escape.
			mibBackup.restore();
			throw e;
		}
	}	
	
	private void checkMibFileName(String fileName) throws IOException {
		// Both paths are canonicalised and the name is accepted only if its resolved parent is
		// exactly the directory: "x.mib" passes, while "../x.mib" and "sub/x.mib" fail.
		File dir = new File(mibFilesDir).getCanonicalFile();
		File f = new File(dir, fileName).getCanonicalFile();
		if (!dir.equals(f.getParentFile())) {
			throw new IllegalArgumentException("Invalid MIB file name: " + fileName);
		}
	}
	
	@Override
	public void enableMibFile(long id, boolean enabled) {
		// Disabled MIBs stay registered but are left out of the data records built by
		// toDataRecords.
		MibFileDto dto = getMibFile(id);
		dto.setEnabled(enabled);
		dto.setEnabledDate(new Date());
		if (log.isDebugEnabled()) {
			log.debug("MIB file is going to be enabled " + enabled + ": " + dto.getFileName());
		}
		dao.saveOrUpdateMibFile(dto);
		updateDataSet(true);
		logService.saveCtrlLog(LogLevel.INFO, enabled? "svc.snmp.mib.enabled" : "svc.snmp.mib.disabled"
				, dto.getFileName());
		logService.sendRefresh("svc.snmp.mib.href");
	}

	@Override
	public void deleteMibFile(long id) throws IOException {
		MibFileDto dto = getMibFile(id);
		MibFileBackup backup = new MibFileBackup(dto);
		try {
			if (log.isDebugEnabled()) {
				log.debug("MIB file is going to be removed: " + dto.getFileName());
			}
			// The backup is taken before the DAO record goes, and mibFileNew is never set here, so
			// restore() on failure only puts the backup back.
			backup.backup();
			dao.deleteMibFile(id);
			updateDataSet(true);
			logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.mib.delete", dto.getFileName());
			logService.sendRefresh("svc.snmp.mib.href");
		} catch (Exception e) {
			backup.restore();
			throw e;
		}
	}

	
	@Override
	public void exportAllMibFiles(OutputStream output) throws IOException {
		log.debug("MIB files requested");
		File dir = getMibDirFile();

		// One buffer is shared across all entries; it is only used for copying.
		byte[] buffer = new byte[4096];
		
		List<MibFileDto> mibFiles = getAllMibFiles();
		try (ZipOutputStream zipOut = new ZipOutputStream(output);) {
			for (MibFileDto mib : mibFiles) {
				File f = new File(dir, mib.getFileName());
				if (f.isFile()) {
					// Registered MIBs with no file on disk are skipped with a warning, so the
					// archive may hold fewer entries than the DAO list.
					zipFile(zipOut, buffer, f);
				} else {
					log.warn(f.getName() + " not found");
				}
			}
		}
	}

	/**
	 * A read failure inside the entry is logged rather than thrown, and the entry is still closed
	 * so export moves on to the next file. A failure in putNextEntry does propagate.
	 */
	private void zipFile(final ZipOutputStream zipOut, final byte[] buffer, File f) throws IOException {
		zipOut.putNextEntry(new ZipEntry(f.getName()));
		try (InputStream in = new FileInputStream(f);) {
			int len;
			while ((len = in.read(buffer)) > 0) {
				zipOut.write(buffer, 0, len);
			}
		} catch (Exception e) {
			log.warn(f.getName() + " zip failed: " + e.toString());
		}
		zipOut.closeEntry();
	}
	
	
	@Override
	public void synchronizeMibFiles() {
		try {
			File mibsDir = getMibDirFile();
			File mibFiles[] = mibsDir.listFiles();
			if (mibFiles != null) {
				boolean needDataSetUpdate = false;
				Date curDate = new Date();
				List<MibFileDto> mibList = dao.getAllMibFiles();
				Map<String, MibFileDto> mibMap = new HashMap<String, MibFileDto>();
				for (MibFileDto dto : mibList) {
					mibMap.put(dto.getFileName(), dto);
				}
				for (File f : mibFiles) {
					// Directories (including the "bak" subdirectory), hidden or unreadable files,
					// and the index file are never registered.
					if (f.isFile() && f.canRead() && !f.isHidden() 
							&& !INDEX_FILE.equals(f.getName())) {
						// Removing each matched name leaves only registrations without files in
						// the map, and these force the data set update below.
						MibFileDto dto = mibMap.remove(f.getName());
						if (dto == null) {
							dto = new MibFileDto();
							dto.setEnabled(true);
							dto.setEnabledDate(curDate);
							dto.setUploadDate(curDate);
							dto.setFileName(f.getName());
							dao.saveOrUpdateMibFile(dto);
							needDataSetUpdate = true;
							logService.saveCtrlLog(LogLevel.INFO, "svc.snmp.mib.register", dto.getFileName());
						} else {
							if (log.isTraceEnabled()) {
								log.trace("MIB file is already registered" + f.getName());
							}
						}
					}
				}
				if (needDataSetUpdate || !mibMap.isEmpty()) {
					// Passes false, unlike the user actions, which pass true to
					// refreshSnmpOidForest.
					updateDataSet(false);
				}
			} else {
				log.error("MIB files list failed: " + mibFilesDir);
			}
		} catch (Exception e) {
			log.warn("MIB files synchronization failed", e);
		}
	}

	private File getMibDirFile() {
		try {
			File dir = new File(mibFilesDir);
			// Creates the directory if it is missing; an IOException becomes an unchecked
			// NfiException.
			FileUtils.forceMkdir(dir);
			return dir;
		} catch (IOException e) {
			throw new NfiException("MIB directory doesn't exist and can't be created");
		}
	}
	
	
	/**
	 * Update service data set and refresh the SNMP OID forest
	 */
	private void updateDataSet(boolean refreshOIDsRequired) {
		List<MibFileDto> mibList = dao.getAllMibFiles();
		// Pruning happens before the conversion, so records whose files vanished are deleted from
		// the DAO and never reach the data set.
		removeMibsWithoutFiles(mibList);
		List<DataRecordDto> dataRecords = toDataRecords(mibList);
		
		ServiceDto svc = servicesManager.getService("snmp_service");
		WatchListDto wl = findWatchList(svc, 2);
		// An existing data set has its records replaced; otherwise a new one is created, named
		// uniquely from the watch list name, and assigned.
		if (wl.getDataSet() != null) {
			servicesManager.updateDataRecords(svc.getId(), 2, dataRecords);
		} else {
			DataSetDto ds = new DataSetDto(dataRecords);
			ds.setName(dataSetService.getUniqueDataSetName(null, wl.getName()));
			servicesManager.assignDataSetToWatchList(svc.getId(), wl.getId(), ds);
		}
		
		snmpOidService.refreshSnmpOidForest(refreshOIDsRequired);
	}

	private void removeMibsWithoutFiles(List<MibFileDto> mibList) {
		File dir = getMibDirFile();
		Iterator<MibFileDto> iter = mibList.iterator();
		while (iter.hasNext()) {
			MibFileDto dto = iter.next();
			File f = new File(dir, dto.getFileName());
			if (!f.isFile() || !f.canRead()) {
				// Iterator.remove drops the entry from the caller's list during iteration without
				// a ConcurrentModificationException, and the DAO record is then deleted.
				iter.remove();
				logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.mib.notfound", dto.getFileName());
				dao.deleteMibFile(dto.getId());
			}
		}
	}

	private static WatchListDto findWatchList(ServiceDto svc, int id) {
		for (WatchListDto wl : svc.getWatchLists()) {
			if (wl.getId() == id) {
				return wl;
			}
		}
		// A missing watch list aborts updateDataSet before the OID forest refresh.
		throw new WatchListException("snmp_service MIB watch list not found");
	}

	private static List<DataRecordDto> toDataRecords(List<MibFileDto> mibList) {
		List<DataRecordDto> dataRecords = new ArrayList<>(mibList.size());
		for (MibFileDto mib : mibList) {
			if (mib.isEnabled()) {
				// Builds one single-column record per enabled MIB from getName(), not from the
				// file name.
				dataRecords.add(new DataRecordDto(new String[] {mib.getName()}));
			}
		}
		return dataRecords;
	}


	/**
	 * A non-static inner class so it can read the outer mibFilesDir and mibFilesDirBak. mibFileOld
	 * stays null for a new upload, and backup() is only called when a record exists.
	 */
	private class MibFileBackup {
		
		private File mibFileNew;
		private File mibFileBak;
		private File mibFileOld;

		
		public MibFileBackup(MibFileDto dto) {
			if (dto != null) {
				mibFileOld = new File(mibFilesDir, dto.getFileName());
			}
		}
		
		public void setMibFileNew(File mibFileNew) {
			this.mibFileNew = mibFileNew;
		}
		
		/**
		 * Returns false when the old file is missing or the copy fails; both callers ignore the
		 * result and go on.
		 */
		public boolean backup() throws IOException {
			if (!mibFileOld.isFile()) {
				log.warn("MIB file not found: " + mibFileOld.getAbsolutePath());
				return false;
			}
			mibFileBak = IOUtils.backupFile(mibFileOld, mibFilesDirBak);
			if (mibFileBak != null) {
				log.info("MIB file backed up: " + mibFileBak.getAbsolutePath());
				return true;
			} else {
				log.warn("MIB file backup failed");
				return false;
			}
		}
		
		public void restore() {
			// The new file is deleted first so the restored backup can take its name. Errors are
			// only logged, so the caller's original exception is the one rethrown.
			if (mibFileNew != null && mibFileNew.isFile() && !mibFileNew.delete()) {
				log.warn("Backup: new MIB file deletion failed " + mibFileNew.getAbsolutePath());
			}
			
			try {
				IOUtils.restoreBackup(mibFileBak, mibFilesDir);
			} catch (Exception e) {
				log.warn("MIB backup restore failed", e);
			}
		}
	}

	
	@Override
	public void onWatchListsSend() {
		try {
			// A refresh failure is logged and not thrown.
			snmpOidService.refreshSnmpOidForest(true);
		} catch (Exception e) {
			log.warn("SNMP OID forest refresh failed", e);
		}
	}
	
	@Override
	public void onServerFound() {
		synchronizeMibFiles();
	}

	@Override
	public void onServerNotFound() {
		synchronizeMibFiles();
	}
	
	@Override
	public void onServerStop() {
	}

	@Override
	public void onServerStart() {
		// Only warns about registered MIBs with missing or unreadable files; unlike
		// removeMibsWithoutFiles, it deletes nothing.
		List<MibFileDto> mibList = dao.getAllMibFiles();
		File dir = getMibDirFile();
		for (MibFileDto mib : mibList) {
			File f = new File(dir, mib.getFileName());
			if (!f.isFile() || !f.canRead()) {
				logService.saveCtrlLog(LogLevel.WARNING, "svc.snmp.mib.notfound", mib.getFileName());
			}
		}
	}

}

/*
 * Base service for modules of one kind. It reads module DTOs through moduleDao and turns them into
 * entities with the subclass's dtoToEntity. Enabling, deleting, uploading and watch-list sending
 * each hold connectionContext's lock for the whole operation. Load or unload commands go out only
 * while connected. Delete and upload wrap the module file in a ModuleBackup and restore it if a
 * later step throws. Watch-list edits are delegated to the subclass's WatchListAssigner after a
 * native id is mapped to an internal id. sendWatchLists pushes enabled watch lists and uses
 * per-type failure handling that can disable a watch list through springThis.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.CossConnectException;
import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IModuleDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IGetModuleProcessor;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.IModuleValidator;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IConverterModule;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;
import com.lanvovel.nf2sl.service.entity.IService;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.exception.ModuleNotFoundException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.module.IModuleFileProvider;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractModuleService<M extends com.lanvovel.nf2sl.service.entity.Module, D extends ModuleDto> extends ConnectionAwareService implements IModuleService<M, D> {
	
	protected final Log log = LogFactory.getLog(getClass());

	protected IModuleFileProvider<D> moduleFileProvider;
	protected IModuleDao<D> moduleDao;
	protected IServicesDao servicesDao;
	protected ITaskManager taskManager;
	protected IApplicationLogService appLogService;
	protected ICustomValidatorsService validatorsService;
	protected IDataSetDao dataSetDao;
	protected IDataSetService dsService;
	protected IConverterModuleDao converterModuleDao;
	protected IPolicyModuleDao policyModuleDao;
	
	/**
	 * Optional processors keyed by native module id; with no map or no entry, getModuleByNativeId
	 * returns the module unprocessed.
	 */
	private Map<Integer, IGetModuleProcessor> moduleProcessorMap;
	
	/**
	 * Reference to this bean as injected by Spring. The failure handlers call disableWatchList
	 * through it rather than this, so any Spring proxy wrapping the bean applies to that call.
	 */
	protected IModuleService<M, D> springThis;

	@Override
	public IModuleFileProvider<D> getModuleFileProvider() {
		return moduleFileProvider;
	}

	@Override
	public void setModuleFileProvider(IModuleFileProvider<D> moduleFileProvider) {
		this.moduleFileProvider = moduleFileProvider;
	}
	
	@Override
	public void setDataSetDao(IDataSetDao dataSetDao) {
		this.dataSetDao = dataSetDao;
	}
	
	@Override
	public void setServicesDao(IServicesDao servicesDao) {
		this.servicesDao = servicesDao;
	}
	
	@Override
	public void setDsService(IDataSetService dsService) {
		this.dsService = dsService;
	}
	
	@Override
	public void setTaskManager(ITaskManager taskManager) {
		this.taskManager = taskManager;
	}
	
	@Override
	public void setValidatorsService(ICustomValidatorsService validatorsService) {
		this.validatorsService = validatorsService;
	}
	
	@Override
	public void setConverterModuleDao(IConverterModuleDao converterModuleDao) {
		this.converterModuleDao = converterModuleDao;
	}
	
	@Override
	public void setPolicyModuleDao(IPolicyModuleDao policyModuleDao) {
		this.policyModuleDao = policyModuleDao;
	}
	
	public void setModuleProcessorMap(Map<Integer, IGetModuleProcessor> moduleProcessorMap) {
		this.moduleProcessorMap = moduleProcessorMap;
	}
	
	@Required
	public void setSpringThis(IModuleService<M, D> springThis) {
		this.springThis = springThis;
	}

	/**
	 * Subclasses send the actual load or unload command; enableModule calls these only while
	 * holding the lock and while connected.
	 */
	protected abstract void loadModule(M m) throws IOException;
	protected abstract void unloadModule(M m) throws IOException;

	@Override
	public IModuleDao<D> getModuleDao() {
		return moduleDao;
	}

	@Override
	public void setModuleDao(IModuleDao<D> moduleDao) {
		this.moduleDao = moduleDao;
	}

	@Override
	public void setApplicationLogService(IApplicationLogService appLogServcie) {
		this.appLogService = appLogServcie;
	}

	
	/**
	 * Hooks that enableModule runs before and after the load or unload step, even when the
	 * requested state already matches.
	 */
	protected abstract void beforeModuleEnable(D moduleDto);
	protected abstract void afterModuleEnabled(D moduleDto);

	@Override
	public M getModule(long moduleId) {
		D dto = moduleDao.getModule(moduleId);
		// A missing module gives null here, not an exception.
		return dto != null ? this.dtoToEntity(dto) : null;
	}

	@Override
	public M getModuleByNativeId(int id) {
		D dto = moduleDao.getModuleByNativeModuleId(id);
		// Unlike getModule, a missing module is an error here.
		if (dto == null) {
			throw new ModuleNotFoundException();
		}
		if (moduleProcessorMap != null) {
			IGetModuleProcessor p = moduleProcessorMap.get(id);
			if (p != null) {
				// A failing processor is only logged; whatever it changed in dto stays, and the
				// module is still converted and returned.
				try {
					p.processModule(dto);
				} catch (Exception e) {
					log.warn("Module processor failed: " + id, e);
				}
			}
		}
		return dtoToEntity(dto);
	}

	@Override
	public Long findModuleIdByNativeId(int moduleId) {
		return moduleDao.getModuleIdByNativeId(moduleId);
	}
	
	/**
	 * Turns the nullable lookup into a ModuleNotFoundException; the watch-list methods below use
	 * this to map native ids to internal ids.
	 */
	public long getModuleIdByNativeId(int id) throws ModuleNotFoundException {
		Long mid = findModuleIdByNativeId(id);
		if (mid == null) {
			throw new ModuleNotFoundException();
		}
		return mid.longValue();
	}

	@Override
	public List<M> getAllModules() {
		return dtoListToEntityList(moduleDao.getAllModules());
	}
	

	@Override
	public List<D> getEnabledModules() {
		return moduleDao.getEnabledModules(true);
	}

	@Override
	public List<M> getModulesWithWL() {
		
		return dtoListToEntityList(moduleDao.getModulesWithWL());
	}


	@Override
	public String getModuleVersionByNativeId(int moduleId) {
		return moduleDao.getModuleVersionByNativeId(moduleId);
	}
	
	@Override
	public void enableModule(long moduleId, boolean enable, boolean needRefreshGUI) throws IOException {
		// Defaults sendPceCmd to true.
		enableModule(moduleId, enable, true, needRefreshGUI);
	}

	@Override
	public void enableModule(long moduleId, boolean enable, boolean sendPceCmd, boolean needRefreshGUI) throws IOException {
		// The module is read inside the lock, so the read, the DB update and the load or unload
		// happen while the lock is held; unlock sits in finally, so a failing load still releases
		// it.
		connectionContext.lock();
		try {

			D dto = moduleDao.getModule(moduleId);
			enableModule(dto, enable, sendPceCmd, needRefreshGUI);
		} finally {
			connectionContext.unlock();
		}
	}
	
	protected void enableModule(D dto, boolean enable, boolean sendPceCmd, boolean needRefreshGUI) throws IOException {
		// Asking for the current state skips the DB write but not the rest. For example,
		// enable=true on an already enabled module still runs both hooks and, when connected,
		// calls loadModule again.
		if (dto.isEnabled() == enable) {
			log.warn("Module is already loaded/unloaded");
		} else {
			dto.setEnabled(enable);
			dto.setEnableDate(new Date());
			moduleDao.enableModule(dto.getId(), enable);
		}
		
		beforeModuleEnable(dto);

		
		// With sendPceCmd false or no connection, only the DB flag and hooks are applied.
		// Otherwise the module file must resolve first; if it doesn't, FileNotFoundException is
		// thrown and afterModuleEnabled is not run.
		if (sendPceCmd && connectionContext.isConnected()) {
			File moduleFile = moduleFileProvider.getModuleFile(dto);
			if (moduleFile == null) {
				throw new FileNotFoundException("Module library " + dto.getName() + " not found.");
			}
			if (enable) {
				log.info("Load module: " + dto.getName() + " " + dto.getVersion());
				loadModule(dtoToEntity(dto));
			} else {
				log.info("Unload module: " + dto.getName());
				unloadModule(dtoToEntity(dto));
			}
			
		}
		afterModuleEnabled(dto);
		if (needRefreshGUI) {
			appLogService.sendRefresh("pkg.href");
		}
	}

	@Override
	public M enableModuleByNativeId(int mId, boolean enable) throws IOException {
		long id = getModuleIdByNativeId(mId);
		// Uses the three-argument overload, so the command is sent when connected; the module is
		// then re-read to return its saved state.
		enableModule(id, enable, true);
		return getModule(id);
	}
	
	@Override
	public List<ModuleBackup<?>> deleteModule(long moduleId) throws IOException {
		connectionContext.lock();
		try {
	
			D dto = moduleDao.getModule(moduleId);
			
			// An enabled module is refused only while connected; with no connection it can be
			// deleted as is.
			if (connectionContext.isConnected() && dto.isEnabled()) {
				throw new IllegalArgumentException("Module is enabled, please disable it first or stop NetFlow Optimizer server.");
			}
			
			// 01 - delete module in DB
			
			moduleDao.deleteModule(moduleId);
			
			// +01 - backup before deletion
			
			ModuleBackup<D> backup = new ModuleBackup<D>(dto, getModuleFileProvider());
			// A failure from here on restores this module's backup and rethrows. Backups returned
			// by onModuleDeleted are not restored in this catch.
			try {
				// 02 - delete the module file or revert DB changes
				if (!backup.backup()) {
					log.warn("Module file not found and can't be removed or backed up");
				}
				
				log.info("Module " + dto.getName() + " successfully removed.");
		
				// perform operations on deleted module
		
				List<ModuleBackup<?>> backups = onModuleDeleted(dto);
				if (backups == null) {
					backups = new ArrayList<ModuleBackup<?>>(1);
				}
				// The module's own backup is appended last to whatever the subclass returned, so
				// the caller gets one list it can pass to restoreBackups.
				backups.add(backup);
				return backups;
			} catch (Exception e) {
				backup.restore();
				throw e;
			}
		} finally {
			connectionContext.unlock();
		}
	}

	@Override
	public void deleteModuleByNativeId(int mId) throws IOException {
		long id = getModuleIdByNativeId(mId);
		deleteModule(id);
	}
	
	
	@Override
	public ModuleBackup<D> uploadModule(File tmpModuleFile, boolean deprecated) throws Exception {
		connectionContext.lock();
		try {
		D dto;
		
		try {
			// Any read failure is rethrown as IOException naming the temp file.
			dto = moduleFileProvider.synchronizeModule(tmpModuleFile);
		} catch (Exception e) {
			throw new IOException("Module can't be read: " + tmpModuleFile, e);
		}
		
		ModuleBackup<D> backup = new ModuleBackup<D>(dto, moduleFileProvider); 
		try {
		
			// A positive id means the module already has a DB row. It must not be enabled while
			// connected, its current file is backed up, and its revision goes up by one, e.g. 3
			// becomes 4. A new module skips the backup.
			if (dto.getId() > 0) {
				if (log.isDebugEnabled()) {
					log.debug("Update already existing module: " + dto.getName());
				}
				
				if (connectionContext.isConnected() && dto.isEnabled()) {
					throw new IllegalArgumentException(dto.getName() + " is enabled, please disable it first or stop NFO Server.");
				}
				backup.backup();
				
				dto.setModifiedDate(new Date());
				dto.setRevisionNumber(dto.getRevisionNumber() + 1);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Save a new module: " + dto.getName());
				}
			}
			
			// The temp file's name is only the first candidate; getUniqueModuleFile may change it
			// before the save, so the DB stores the final name.
			dto.setFileName(tmpModuleFile.getName());
			dto.setDeprecated(deprecated);
			
			File mf = getUniqueModuleFile(dto, 1);
			
			// The row is saved before the file move, so a failed move still reaches the catch that
			// restores the backup.
			moduleDao.saveOrUpdateModule(dto);
			
			FileUtils.moveFile(tmpModuleFile, mf);
			
			// Records where the uploaded file now lives in the backup that is returned.
			backup.setModuleFile(mf);
			
			onModuleUploaded(dto);
			return backup;
		} catch (Exception e) {
			backup.restore();
			throw e;
		}
		} finally {
			connectionContext.unlock();
		}
	}
	
	/**
	 * Recursively picks a name that has no file on disk and is not used by another module's DB
	 * row; a row with this module's own id counts as free. For example, if the first path exists,
	 * the name becomes formatModuleName(dto, 1); if that is also taken, formatModuleName(dto, 2),
	 * and so on.
	 */
	private File getUniqueModuleFile(D dto, int attempt) {
		File mf = new File(moduleFileProvider.getModuleFilePath(dto));
		if (!mf.exists()) {
			Long id = moduleDao.getModuleIdByFileName(dto.getFileName());
			if (id == null || id.longValue() == dto.getId()) {
				return mf;
			}
		}
		dto.setFileName(moduleFileProvider.formatModuleName(dto, attempt));
		attempt++;
		return getUniqueModuleFile(dto, attempt);
	}
	
	protected void restoreBackups(List<ModuleBackup<?>> backups) {
		// Restores in list order, so a module's own backup appended by deleteModule comes last.
		for (ModuleBackup<?> b : backups) {
			b.restore();
		}
	}
	
	protected abstract List<ModuleBackup<?>> onModuleDeleted(D dto);
	protected abstract void onModuleUploaded(D dto);
	
	protected abstract M dtoToEntity(D dto);
	protected abstract D entityToDto(M entity);
	
	protected List<M> dtoListToEntityList(List<D> dtos) {
		// dtos must not be null; the result keeps input order.
		List<M> res = new ArrayList<M>(dtos.size());
		for (D d : dtos) {
			res.add(dtoToEntity(d));
		}
		return res;
	}
	
	/**
	 * Subclass helper that the watch-list methods below delegate to. Each public method first maps
	 * the native module id, throwing ModuleNotFoundException if it has none.
	 */
	protected abstract WatchListAssigner<M> getWLAssigner();
	
	@Override
	public void assignDataSetToWatchList(long moduleId, int watchListId, DataSetDto dataSet) {
		getWLAssigner().assignDataSetToWatchList(moduleId, watchListId, dataSet);
	}
	
	
	@Override
	public void enableWatchList(Integer moduleId, int wlId, boolean enable) {
		enableWatchList(moduleId, wlId, enable, false);
	}

	
	@Override
	public void enableWatchList(Integer moduleId, int wlId, boolean enable, boolean force) {
		long mId = this.getModuleIdByNativeId(moduleId);
		getWLAssigner().enableWatchList(mId, wlId, enable, force);
		// Only this delegation also sends a refresh.
		appLogService.sendRefresh("ds.href");
	}


	@Override
	public byte[] exportWatchListTemplate(Integer moduleId, int wlId) {
		long mId = this.getModuleIdByNativeId(moduleId);
		return getWLAssigner().exportWatchListTemplate(mId, wlId);	
	}

	@Override
	public void importDataRecords(Integer moduleId, int watchListId, InputStream input) throws IOException {
		long mId = this.getModuleIdByNativeId(moduleId);
		getWLAssigner().importDataRecords(mId, watchListId, input);	
	}

	@Override
	public void updateDataRecords(Integer moduleId, int watchListId, List<DataRecordDto> dataRecords) {
		long mId = this.getModuleIdByNativeId(moduleId);
		getWLAssigner().updateDataRecords(mId, watchListId, dataRecords);

	}

	@Override
	public DataSetDto assignDataSetStream(Integer moduleId, int watchListId, DataSetDto ds, InputStream input) throws IOException {
		long mId = this.getModuleIdByNativeId(moduleId);
		getWLAssigner().assignDataSetStream(mId, watchListId, ds, input);
		// Returns the same DataSetDto passed in, as changed by the assigner.
		return ds;
	}

	@Override
	public DataSetDto assignDataSet(Integer moduleId, int watchListId, DataSetDto ds) {
		long mId = this.getModuleIdByNativeId(moduleId);
		assignDataSetToWatchList(mId, watchListId, ds);
		return ds;
	}
	
	
	@Override
	public void sendWatchLists(List<? extends IConfigurableModule> modules) {
		// A null or empty list returns before the lock is taken and before any progress is sent.
		if (CollectionUtils.isEmpty(modules)) {
			log.debug("Watch list set operation rejected: no modules");
			return;
		}
		connectionContext.lock();
		try {
			// Progress start is sent once for the whole batch, inside the lock.
			appLogService.sendUploadProgress(UploadState.START, "ds.progress.load");
			for (IConfigurableModule m : modules) {
				if (CollectionUtils.isNotEmpty(m.getWatchLists())) {
					if (log.isDebugEnabled()) {
						log.debug("Send " + m + " watch list operations");
					}
					for (WatchListDto wl: m.getWatchLists()) {
						// Only enabled watch lists with a data set are sent. A data set with slots
						// goes out slot by slot from the DAO; otherwise all its records are loaded
						// and sent at once.
						if (wl.isEnabled()) {
							DataSetDto ds = wl.getDataSet();
							if (ds != null) {
								if (ds.hasSlots()) {
									if (log.isTraceEnabled()) {
										log.trace(wl.getName() + ": " +  ds.getName() + " data set has slots");
									}
									sendWLSlots(m,wl);
								} else {
									if (log.isTraceEnabled()) {
										log.trace(wl.getName() + ": " + ds.getName() + " data set doesn't have slots");
									}
									sendWL( m,wl);
								}
							}
						} else if (log.isDebugEnabled()) {
							log.debug(wl.getId() + " watch list is disabled");
						} 
					}
				} else if (log.isDebugEnabled()) {
					log.debug(m + " doesn't have watch lists");
				} 
			}
		} finally {
			connectionContext.unlock();
		}
		
	}
	
	private void sendWL(IConfigurableModule m, WatchListDto wl) {
		DataSetDto ds = wl.getDataSet();
		
		// A data set without its own template takes the watch list's before its records are
		// loaded.
		if (ds.getTemplate() == null) {
			ds.setTemplate(wl.getTemplate());
		}
		
		// read file to load into memory data records
		dsService.fillDataRecords(ds);

		// With no records, no command is sent.
		if (CollectionUtils.isEmpty(ds.getDataRecords())) {
			log.debug("Data records empty");
			return;
		}
		log.debug("Data Set size: " + ds.getDataRecords().size());
		
		// Connection errors go only to the control log. Configuration or I/O errors also disable
		// the watch list. Other exceptions are logged but keep it enabled. Any other Throwable is
		// recorded, then rethrown as WatchListException, which ends the whole sendWatchLists loop;
		// its finally still unlocks.
		try {	
			dsService.sendUpdateWatchListCmd(m, null, wl);
		} catch (CossConnectException e) {
			onWatchListSetFailed(m, wl, e, false);
		} catch (PceConfigurationException | IOException e) {
			log.warn("Watch list set operation failed", e);
			onWatchListSetFailed(m, wl, e, true);
		} catch (Exception e) {
			log.warn("Watch list set operation failed", e);
			onWatchListSetFailed(m, wl, e, false);
		} catch (Throwable e) {
			onWatchListSetFailed(m, wl, e, false);
			throw new WatchListException("Watch list set operation critical exception", e);
		}
		// Drops the loaded records after a send that succeeded or failed with an Exception, so
		// they don't stay in memory.
		ds.setDataRecords(null);
	}
	
	
	/**
	 * Handles exception on failed watch list operation.
	 * Also disables watch list if critical exception
	 * @param m - service or module
	 * @param wl - watch list
	 * @param e - exception
	 * @param disableWL - whether it's a critical exception
	 */
	private void onWatchListSetFailed(IConfigurableModule m, WatchListDto wl, Throwable e, boolean disableWL) {
		// Every failure goes to the control log; the disable notice and the disabling happen only
		// when disableWL is true.
		appLogService.saveCtrlLog(LogLevel.WARNING, "wl.set.failed", m, wl.getName(), e.getMessage());
		if (disableWL) {
			appLogService.saveCtrlLog(403, LogLevel.WARNING, "wl.disabled.warn", m, wl.getName());
			springThis.disableWatchList(m, wl);
		}
	}

	
	
	private void sendWLSlots(IConfigurableModule module, WatchListDto wl) {
		DataSetDto ds = wl.getDataSet();
		// Slots run from 0 to getSlotCount()-1, each fetched from the DAO and sent in turn, and
		// empty slots are skipped. The first failure stops the loop. For example, with 3 slots and
		// an IOException on slot 1, slot 0 is sent, slot 1 is logged and the watch list disabled,
		// and slot 2 is never sent.
		for (int i = 0; i < ds.getSlotCount(); i++) {
			log.debug(ds.getName() + " send slot id" + i);
			List<DataRecordDto> records = dataSetDao.getDataRecords(ds.getId(), i);
			if (CollectionUtils.isEmpty(records)) {
				log.debug("Data records not found");
				continue;
			}
			// The same DataSetDto is reused, its records replaced before each slot's send.
			ds.setDataRecords(records);
			try {
				dsService.sendUpdateWatchListCmd(module, null, wl);
			} catch (CossConnectException e) {
				onWatchListSlotSetFailed(module, wl, i, e, false);
				break;
			} catch (PceConfigurationException | IOException e) {
				log.warn("Watch list slot set operation failed", e);
				onWatchListSlotSetFailed(module, wl, i, e, true);
				break;
			} catch (Exception e) {
				log.warn("Watch list slot set operation failed", e);
				onWatchListSlotSetFailed(module, wl, i, e, false);
				break;
			} catch (Throwable e) {
				onWatchListSlotSetFailed(module, wl, i, e, false);
				throw new WatchListException("Watch list slot set operation critical exception", e);
			}
		}
		// Clears the last slot's records once the loop ends or breaks.
		ds.setDataRecords(null);
	}
	
	/**
	 * Handles exception on failed watch list slot operation.
	 * Also disables watch list if critical exception
	 * @param module - service or module
	 * @param wl - watch list
	 * @param i - slot index
	 * @param e - exception
	 * @param disableWL - whether it's a critical exception
	 */
	private void onWatchListSlotSetFailed(IConfigurableModule module, WatchListDto wl, int i, Throwable e, boolean disableWL) {
		appLogService.saveCtrlLog(LogLevel.WARNING, "wl.slot.set.failed", module, wl.getName(), i, e.getMessage());
		if (disableWL) {
			appLogService.saveCtrlLog(403, LogLevel.WARNING, "wl.disabled.warn", module, wl.getName());			
			springThis.disableWatchList(module, wl);
		}
	}
	
	@Override
	public void disableWatchList(IConfigurableModule module, WatchListDto wl) {
		try {
			// The in-memory flag is cleared first; the origin's type then picks which DAO records
			// the change.
			wl.setEnabled(false);
			
			IService origin = module.getOrigin();
			
			if (origin instanceof IPolicyModule) {
				policyModuleDao.enableWatchList(((IPolicyModule)origin).getId(), wl.getId(), false);
			} else if (origin instanceof Service) {
				servicesDao.enableWatchList(((Service)origin).getId(), wl.getId(), false);
			} else if (origin instanceof IConverterModule) {
				converterModuleDao.enableWatchList(((IConverterModule)origin).getId(), wl.getId(), false);
			} else {
				// An origin of any other type gets no DB update, refresh or notification.
				log.error("Unexpected service or module class: " + origin.getClass().getName());
				return;
			}
			appLogService.sendRefresh("ds.href");
			notifyWatchListDisabled(module, wl);
		} catch (Exception e) {
			log.warn("Watch list disabling failed", e);
		}
	}
	
	/**
	 * Empty hook for subclasses, called after the DB update and the refresh.
	 */
	protected void notifyWatchListDisabled(IConfigurableModule module, WatchListDto wl) {
	}


	/**
	 * Validates custom module settings
	 * @param moduleOld - previous module state
	 * @param moduleNew - new module state
	 */
	protected void customValidation(M moduleOld, M moduleNew) {
		// now let's do a custom validation for each module loaded
		IModuleValidator validator = validatorsService.getModuleValidator(moduleNew.getModuleId());
		// A module with no registered validator passes with only a trace log.
		if (validator != null) {
			
			if (log.isTraceEnabled()) {
				log.trace(validator.getClass().getName() + " validating " + moduleNew.getModuleId());
			}
			
			validator.validate(moduleOld, moduleNew);
		} else if (log.isTraceEnabled()) {
			log.trace("Custom module validator not found " + moduleNew.getModuleId());
		}
	}
	

}

/*
 * Declares a generic module service, parameterised by a module entity type `M` and its DTO type
 * `D`, that also serves watch lists keyed by Integer. Setters wire the module file provider, the
 * DAOs, the task manager, the validators and the data set service. Modules are addressed either by
 * a long database id or by an int native id. Enabling modules and disabling watch lists run in
 * their own new transactions, while the other write operations join the caller's transaction and
 * roll back on any throwable.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IModuleDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;
import com.lanvovel.nf2sl.service.module.IModuleFileProvider;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface IModuleService<M extends com.lanvovel.nf2sl.service.entity.Module, D extends ModuleDto> extends IConnectionAwareService,
		IWatchListService<Integer> {

	IModuleFileProvider<D> getModuleFileProvider();

	@Required
	void setModuleFileProvider(IModuleFileProvider<D> moduleFileProvider);

	IModuleDao<D> getModuleDao();

	@Required
	void setModuleDao(IModuleDao<D> moduleDao);

	@Required
	void setConverterModuleDao(IConverterModuleDao converterModuleDao);

	@Required
	void setPolicyModuleDao(IPolicyModuleDao policyModuleDao);

	@Required
	void setServicesDao(IServicesDao servicesDao);

	@Required
	void setTaskManager(ITaskManager taskManager);

	@Required
	void setApplicationLogService(IApplicationLogService applicationLogService);

	@Required
	void setValidatorsService(ICustomValidatorsService validatorsService);

	@Required
	void setDataSetDao(IDataSetDao dataSetDao);

	@Required
	void setDsService(IDataSetService dataSetService);

	/**
	 * Looks up by the long id, while the `ByNativeId` variants below take the module's int native
	 * id.
	 */
	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	M getModule(long id);

	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	M getModuleByNativeId(int moduleId);

    @Transactional(readOnly = true, rollbackFor = { Throwable.class })
    Long findModuleIdByNativeId(int moduleId);

	@Transactional(readOnly = true, rollbackFor = { Throwable.class }, timeout = 30)
	List<M> getAllModules();

	@Transactional(readOnly = true, rollbackFor = { Throwable.class }, timeout = 30)
	List<D> getEnabledModules();

	@Transactional(readOnly = true, rollbackFor = { Throwable.class }, timeout = 30)
	List<M> getModulesWithWL();

	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	String getModuleVersionByNativeId(int moduleId);

	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	M updateModule(M module);
	
	/**
	 * `REQUIRES_NEW` suspends any caller transaction, so the enable or disable state commits or
	 * rolls back independently of it within 30 seconds.
	 */
	@Transactional(readOnly = false, propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class }, timeout = 30)
	void enableModule(long id, boolean enable, boolean watchlists) throws IOException;

	/**
	 * Adds an `upgradeOnly` flag to the three-argument overload, with the same
	 * separate-transaction and timeout settings.
	 */
	@Transactional(readOnly = false, propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class }, timeout = 30)
	void enableModule(long id, boolean enable, boolean watchlists, boolean upgradeOnly) throws IOException;

	/**
	 * Runs in its own transaction like the other enable methods but declares no timeout, and
	 * returns the affected module.
	 */
	@Transactional(readOnly = false, propagation=Propagation.REQUIRES_NEW, rollbackFor = { Throwable.class })
	M enableModuleByNativeId(int moduleId, boolean enable) throws IOException;

	/**
	 * Returns `ModuleBackup` objects of any DTO type, while `uploadModule` returns a backup typed
	 * to `D`.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	List<ModuleBackup<?>> deleteModule(long moduleId) throws IOException;

	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	void deleteModuleByNativeId(int moduleId) throws IOException;

	/**
	 * Declares `Exception`, so callers must handle any checked failure, and every throwable rolls
	 * back the upload.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	ModuleBackup<D> uploadModule(File file, boolean onlyIfExists) throws Exception;

	/**
	 * Runs in a read-only transaction, which suits reading and dispatching watch lists without
	 * writing.
	 */
	@Transactional(readOnly = true, rollbackFor = { Throwable.class })
	void sendWatchLists(List<? extends IConfigurableModule> list);
	
	/**
	 * `REQUIRES_NEW` commits the disabled watch list separately, so it stays disabled even if the
	 * calling transaction later rolls back.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class }, propagation=Propagation.REQUIRES_NEW)
	void disableWatchList(IConfigurableModule module, WatchListDto wl);

}

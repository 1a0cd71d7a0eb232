/*
 * Manages rule modules: it validates and saves changes to a module's custom parameters and cron
 * intervals, keeps content policies that share a fingerprint in priority order, and deletes a data
 * set by detaching it from every watch list that uses it. On server start it pushes content policy
 * ranks and all watch lists to the server. updateModule, updateContentPolicies and
 * sendContentPoliciesRank hold the connection context lock for their whole body and release it in
 * finally. Listener callbacks wait until the surrounding transaction commits when one is active.
 * Background work calls back through the springThis proxy rather than this.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.ServerInfo;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.IPolicyModuleListener;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.IWatchListListener;
import com.lanvovel.nf2sl.service.entity.ConverterModuleProxy;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;
import com.lanvovel.nf2sl.service.entity.IService;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;
import com.lanvovel.nf2sl.service.exception.DataSetNotFoundException;
import com.lanvovel.nf2sl.service.exception.IncompatibleVersionException;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;
import com.lanvovel.nf2sl.service.scheduling.WatchListConfiguratorTask;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.IParamChangeAction;
import com.lanvovel.nf2sl.service.util.VersionUtils;
import com.lanvovel.nf2sl.service.validation.IServiceWatchListValidator;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class PolicyModuleService extends AbstractModuleService<PolicyModule, PolicyModuleDto> implements IPolicyModuleService {

	/* timeout to finish data sets download */
	private static final long WL_SEND_TIMEOUT = 4000;
	
	/**
	 * Receives watch list status changes and data set detachment for watch lists owned by
	 * services, and supplies the services whose watch lists are sent on server start.
	 */
	private IServicesManager servicesManager;

	/**
	 * Linked converter modules are enabled and disabled along with a policy module, and converters
	 * left without a policy module are removed after a delete.
	 */
	private IConverterModuleService converterService;
	
	/**
	 * Iterated on every notification with no null check, so a list must be injected before any
	 * module event fires.
	 */
	private List<IPolicyModuleListener> listeners;

	/**
	 * Each listener is told once after every full watch list send in sendRanksAndWLs.
	 */
	private List<IWatchListListener> watchListListeners;
	
	/**
	 * Compared with a module's version before that module may be enabled.
	 */
	private String nfoVersion;
	
	/* spring proxy to avoid self-invocation problem */
	private IPolicyModuleService springThis;
	
	@Override
	public void setServicesManager(IServicesManager servicesManager) {
		this.servicesManager = servicesManager;
	}

	@Required
	public void setSpringThis(IPolicyModuleService springThis) {
		super.setSpringThis(springThis);
		this.springThis = springThis;
	}
	
	@Override
	public void setConverterService(IConverterModuleService converterService) {
		this.converterService = converterService;
	}
	
	@Override
	public void setListeners(List<IPolicyModuleListener> listeners) {
		this.listeners = listeners;
	}

	@Override
	public void setWatchListListeners(List<IWatchListListener> watchListListeners) {
		this.watchListListeners = watchListListeners;
	}
	
	@Required
	public void setNfoVersion(String nfoVersion) {
		this.nfoVersion = nfoVersion;
	}
	
	@Override
	public boolean isEnabled(final int moduleId) {
		return policyModuleDao.isEnabled(moduleId);
	}

	@Override
	public WatchListDto getWatchList(long moduleId, int wlId) {
		return policyModuleDao.getWatchList(moduleId, wlId);
	}

	@Override
	public PolicyModule updateModule(PolicyModule module) {

		// Held for the whole update, including the server command, and released in finally even
		// when validation throws.
		connectionContext.lock();
		try {
			// An id of 0 means the module has no stored row.
			if (module.getId() == 0)
				throw new IllegalArgumentException("Module ID is not provided");

			PolicyModuleDto oldDto = policyModuleDao.getModule(module.getId());
			if (oldDto == null) {
				throw new IllegalArgumentException("Module not found: "
						+ module.getId());
			}
			// The row found by id must carry the same native moduleId; otherwise the request mixes
			// two modules.
			if (oldDto.getModuleId() != module.getModuleId())
				throw new IllegalArgumentException("Inconsistent moduleId and id");
			// The stored state is the baseline for both change checks below.
			PolicyModule moduleOld = dtoToEntity(oldDto);
			/* current policy module file name. Just in case */
			module.setFileName(moduleOld.getFileName());
			/* keep the existing module name */ 
			module.setName(moduleOld.getName());
			/* enabled flag is not changed by this update */
			module.setEnabled(moduleOld.isEnabled());
			
			// Collects a name, old value and new value for each change, so every change can be
			// logged after the save.
			ParamChangeActionImpl changes = new ParamChangeActionImpl();
			// Cron validation runs even when parameters already changed, because it also copies
			// read-only fields into the new policies and rejects invalid intervals.
			boolean needUpdate = CustomParamUtils.validateCustomParameters(moduleOld, module, changes);
			if (validateCronIntervals(moduleOld, module, changes))
				needUpdate = true;
			
			if (needUpdate) {
				// Runs only when something changed; if it throws, nothing is written or sent.
				customValidation(moduleOld, module);
				
				log.info("Save or update rule module: "
						+ moduleOld.getModuleId());
				// The database write comes before the server command, so a failing command
				// surfaces only after the write has been issued.
				policyModuleDao.updateCronIntsAndCustParams(entityToDto(module));
				
				/* send update command to server */
				sendUpdatePolicyModuleCmd(moduleOld, module);
				
				// Reached only if the server command succeeded or was skipped, so a failed send
				// produces no change entries.
				for (ParamChangeActionImpl.Change c : changes.getChanges()) {
					appLogService.saveCtrlLogRollbackSupport(LogLevel.INFO,
							"pm.update", moduleOld.getModuleId(), c.getName(),
							c.getOldValue(), c.getNewValue());
				}
				appLogService.sendRefresh("pm.href");

			} else {
				log.info("Custom parameters and cron intervals not changed: "
						+ moduleOld.getModuleId());
			}
			
			// Reloads from storage, so the caller sees the persisted values, including those
			// copied from the old module.
			return getModule(module.getId());
			
		} finally {
			connectionContext.unlock();
		}
	}

	/**
	 * Returns true when at least one cron interval differs. Both lists must match in size and in
	 * order of policy id. For example, old [id 1: 60, id 2: 300] against new [id 1: 60, id 2: 600]
	 * reports one change, for policy 2, and returns true, while swapping the two entries throws.
	 * An empty or null new list returns false without any checks.
	 */
	private boolean validateCronIntervals(PolicyModule moduleOld, PolicyModule moduleNew,
			IParamChangeAction changeAction) {
		if (CollectionUtils.isEmpty(moduleNew.getCronPolicies()))
			return false;
		
		if (moduleOld.getCronPolicies() == null
				|| moduleOld.getCronPolicies().size() != moduleNew.getCronPolicies().size()) {
			throw new IllegalArgumentException("Old and new cron rules count are different");
		}
		
		boolean needUpdate = false;
		
		Iterator<CronPolicyDto> mOldIter = moduleOld.getCronPolicies().iterator();
		for (CronPolicyDto cpNew : moduleNew.getCronPolicies()) {
			if (!mOldIter.hasNext())
				throw new IllegalArgumentException("Wrong cron rules size");
			
			CronPolicyDto cpOld = mOldIter.next();
			if (cpOld.getId() != cpNew.getId())
				throw new IllegalArgumentException("Cron intervals order changed");
			
			/* set un-modifiable properties to prevent update of read-only fields */
			cpNew.setName(cpOld.getName());
			// Min and max are overwritten from the stored policy before isValidInterval runs, so
			// any bounds it uses are the stored ones.
			cpNew.setMinInterval(cpOld.getMinInterval());
			cpNew.setMaxInterval(cpOld.getMaxInterval());
			if (!cpNew.isValidInterval())
				throw new IllegalArgumentException("Invalid cron interval: " + cpOld.getName());
			if (cpOld.getInterval() != cpNew.getInterval()) {
				// A null changeAction only skips reporting; needUpdate is still set.
				if (changeAction != null)
					changeAction.onChange(cpOld.getName(), 
							cpOld.getInterval(), cpNew.getInterval());
				needUpdate = true;
			}

		}
		return needUpdate;
	}
	
	@Override
	public void sendContentPoliciesRank() {
		// Sends every content policy rank without first checking the connection, unlike
		// sendUpdatePrioritiesCmd; an IOException is rethrown as RuleModuleException.
		connectionContext.lock();
		try {
			List<ContentPolicyRank> policies = getAllContentPolicies();
			try {
				outputService.setContentPoliciesRank(policies);
			} catch (IOException e) {
				throw new RuleModuleException("Polices rank can't be updated: " + e.getMessage(), e);
			}
		} finally {
			connectionContext.unlock();
		}
	}

	@Override
	protected void loadModule(PolicyModule module) throws IOException {
		// After the server loads the module, a task configures its watch lists asynchronously. The
		// task receives the Spring proxy, so its calls go through the proxy.
		IConfigurableModule m = PolicyModuleProxy.proxy(module);
		outputService.loadPolicyModule(m);
		taskManager.execute(new WatchListConfiguratorTask(springThis, List.of(PolicyModuleProxy.proxy(module))));
	}

	@Override
	protected void unloadModule(PolicyModule module) throws IOException {
		outputService.unloadPolicyModule(PolicyModuleProxy.proxy(module));
	}

	@Override
	protected void beforeModuleEnable(PolicyModuleDto dto) {
		// License and version checks apply only when turning a module on; disabling skips both.
		if (dto.isEnabled()) {
			/* throws exception in case of license violation */
			LicenseService.getInstance().checkModuleViolations(dto);
			// A module whose version VersionUtils reports as incompatible with nfoVersion is
			// refused with a localized IncompatibleVersionException before defragmentation or
			// converter changes run here.
			if (VersionUtils.versionIncompatible(nfoVersion, dto.getVersion())) {
				throw new IncompatibleVersionException(appLogService.getMessage("pm.incompatible.version", dto.getName()));
			}
		}

		/* Defragment priorities. Just in case if they were not saved in correct sequence */
		policyModuleDao.contentPoliciesRankDefragmentation();
		
		// Dependant converters are switched on here in the before hook, while switching them off
		// happens in afterModuleEnabled.
		if (dto.isEnabled()) {
			/* enable linked converter modules */
			converterService.enableDependantConverterModules(dto.getId(), true);
		}
	}

	@Override
	protected void afterModuleEnabled(PolicyModuleDto dto) {

		// isEnabled on the DTO holds the newly requested state, so one method serves both
		// directions.
		String msgCode = dto.isEnabled() ? "pm.enable" : "pm.disable"; 
		appLogService.saveCtrlLog(LogLevel.INFO, msgCode, dto.getFileName());

		if (dto.isEnabled()) {
			/* notify listeners about the enabled module */
			notifyModuleEnabled(dto);
		} else {
			/* disable linked converter modules */
			converterService.enableDependantConverterModules(dto.getId(), false);
			// Converters are disabled before listeners hear of the disable.
			notifyModuleDisabled(dto);
		}
	}

	private void notifyModuleEnabled(PolicyModuleDto dto) {
		notifyModuleAfterTransaction(IPolicyModuleListener::onModuleEnabled, dto);
	}

	private void notifyModuleDisabled(PolicyModuleDto dto) {
		notifyModuleAfterTransaction(IPolicyModuleListener::onModuleDisabled, dto);
	}

	private void notifyModuleDeleted(PolicyModuleDto dto) {
		notifyModuleAfterTransaction(IPolicyModuleListener::onModuleDeleted, dto);
	}

	private void notifyModuleUploaded(PolicyModuleDto dto) {
		notifyModuleAfterTransaction(IPolicyModuleListener::onModuleUploaded, dto);
	}

	@Override
	protected void notifyWatchListDisabled(IConfigurableModule module, WatchListDto wl) {
		// The origin of the proxy decides who is told: policy modules go to this service's
		// listeners, services go to the services manager, and any other origin type is ignored.
		IService origin = module.getOrigin();
		if (origin instanceof IPolicyModule) {
			notifyWatchListStatusChanged((IPolicyModule) origin, wl);
		} else if (origin instanceof Service) {
			servicesManager.notifyWatchListStatusChanged((Service) origin, wl);
		}
	}

	private void notifyWatchListStatusChanged(IPolicyModule pm, WatchListDto wl) {
		// The lambda ignores its DTO argument and uses the captured module and watch list, which
		// is why null is passed as the DTO.
		notifyModuleAfterTransaction((IPolicyModuleListener l, PolicyModuleDto dto) 
				-> l.onWatchListStatusChanged(pm, wl), null);
	}

	private void notifyModuleAfterTransaction(IModuleNotifier notifier, PolicyModuleDto dto) {
		// Inside an active transaction synchronization, listeners run only in afterCommit, so a
		// rollback sends no notification. Outside one, they run at once on the calling thread.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				
				@Override
				public void afterCommit() {
					notifyModule(notifier, dto);
				}
			});
		} else {
			notifyModule(notifier, dto);
		}
	}

	private void notifyModule(IModuleNotifier notifier, PolicyModuleDto dto) {
		// Listeners run in list order; an exception from one stops the rest.
		for (IPolicyModuleListener l : listeners) {
			notifier.notify(l, dto);
		}
	}

	@Override
	protected List<ModuleBackup<?>> onModuleDeleted(PolicyModuleDto dto) {
		/* Defragment module priorities if some modules were deleted */
		policyModuleDao.contentPoliciesRankDefragmentation();
		
		// Data sets on the deleted module's watch lists are removed unless another assignment
		// still uses them.
		if (CollectionUtils.isNotEmpty(dto.getWatchLists())) {
			for (WatchListDto wl : dto.getWatchLists()) {
				if (wl.getDataSet() != null 
						&& !dsService.isAssigned(wl.getDataSet().getId())) {
					dsService.deleteDataSet(wl.getDataSet().getId());
				}
			}
		}
		
		// A second, general sweep for data sets with no references; the ds.href refresh is sent
		// only when at least one was removed.
		int deleted = dataSetDao.deleteUnusedDataSets();
		if (deleted > 0) {
			appLogService.sendRefresh("ds.href");
		}
		
		/* cleanup unused watch list templates */
		policyModuleDao.deleteUnusedWatchListTemplates();
		
		/* log and notify front-end */
		appLogService.saveCtrlLog(LogLevel.INFO, "pm.delete", dto.getFileName());
		notifyModuleDeleted(dto);
		
		// Removes converter modules that no longer depend on any policy module, and hands what
		// that call returns to the caller as the module backups.
		return converterService.deleteIndependentConverterModules();
	}

	@Override
	protected void onModuleUploaded(PolicyModuleDto dto) {
		notifyModuleUploaded(dto);
	}

	@Override
	protected PolicyModule dtoToEntity(PolicyModuleDto dto) {
		return DtoUtils.dtoToPolicy(dto);
	}

	@Override
	protected PolicyModuleDto entityToDto(PolicyModule module) {
		return DtoUtils.policyToDto(module);
	}

	@Override
	public List<ContentPolicyRank> getAllContentPolicies() {
		return policyModuleDao.getAllContentPolicies();
	}

	@Override
	public List<ContentPolicyRank> findContentPoliciesByFingerprint(String fingerprint) {
		return policyModuleDao.findContentPoliciesByFingerprint(fingerprint);
	}

	@Override
	public void updateContentPolicies(List<ContentPolicyRank> policies) {
		// Input must be one fingerprint's policies in priority order, starting at 1 with no gaps.
		// For example, priorities 1, 2, 3 pass, while 1, 3 fails on the second element because the
		// counter expects 2. An empty list skips every check, and the log entry then names null.
		connectionContext.lock();
		try {
			String fingerprint = null;
			TemplateDto tmpl = null;
			int priority = 1;
			for (ContentPolicyRank p : policies) {
				// The first element fixes the fingerprint and the template used for the log entry.
				if (fingerprint == null) {
					fingerprint = p.getFingerprint();
					tmpl = p.getTemplate();
					log.debug("Update content policies priorities: " + fingerprint);
				} else if (!fingerprint.equals(p.getFingerprint())) {
					throw new IllegalArgumentException("All policies should have the same fingerprint");
				}
				
				// Post-increment compares against the expected value, then advances it for the
				// next element.
				if (priority++ != p.getPriority()) {
					throw new IllegalArgumentException("Unsorted list of content policies");
				}
				
				// Checked inside the validation loop, so a missing module throws before anything
				// is written.
				if (p.getModule() == null)
					throw new NullPointerException("Module is not set for: "
							+ p.getName());
				log.debug("Update policy=" + p.getName() + ", module=" 
						+ p.getModule().getName() + ", priority=" + p.getPriority());
			}
			
			// The database is written first; sendUpdatePrioritiesCmd skips the send when
			// disconnected and throws on I/O failure.
			policyModuleDao.updateContentPolicies(policies);
			
			sendUpdatePrioritiesCmd(policies);
			
			appLogService.saveCtrlLog(LogLevel.INFO, "pm.rank.set",
					tmpl != null ? tmpl.getName() : fingerprint);
		} finally {
			connectionContext.unlock();
		}
	}

	@Override
	public void assignDataSetToWatchList(int moduleId, int watchListId, DataSetDto dataSet) {
		// Translates the native module id into the stored row id. Passing a long selects the other
		// overload, so this method does not recurse.
		long id = policyModuleDao.getModuleIdByNativeId(moduleId);
		assignDataSetToWatchList(id, watchListId, dataSet);
	}

	@Override
	public void deleteDataSet(long dsId) {
		// A data set id of 0 is treated as no data set.
		if (dsId == 0)
			throw new DataSetNotFoundException();

		String dsName = dataSetDao.getDataSetName(dsId);
		if (dsName != null) {
			
			appLogService.sendUploadProgress(UploadState.START, "ds.progress.delete", dsName);

			/* Find watch lists the data set is assigned to */
			List<WatchListDto> wList = policyModuleDao.findWatchLists(dsId, false);
			if (CollectionUtils.isNotEmpty(wList)) {
				if (wList.size() != 1) {
					/* just warn */
					log.warn("Data set is assigned to " + wList.size() 
							+ " watch lists");
				}

				// The data set is not deleted directly here; each owner, whether policy module,
				// converter module or service, has its assignment cleared to null through its own
				// service.
				for (WatchListDto wl : wList) {
					if (wl == null) 
						continue;
					
					if (wl.getModule() != null) {
						assignDataSetToWatchList(wl.getModule().getId(), wl.getId(), null);
					}
					if (wl.getCvtModule() != null) {
						converterService.assignDataSetToWatchList(wl.getCvtModule().getId(), wl.getId(), null);
					}
					if (wl.getService() != null) {
						/* notify service watch list validators */
						IServiceWatchListValidator validator 
								= validatorsService.getServiceWLValidator(
										wl.getService().getInternalName(), wl.getId());
						if (validator != null)
							validator.onDelete();
						servicesManager.assignDataSetToWatchList(wl.getService().getId(), wl.getId(), null);
					}
				}
			} else {
				// A data set that no watch list uses is deleted straight away.
				dsService.deleteDataSet(dsId);
			}
		} else {
			throw new DataSetNotFoundException();
		}
	}

	@Override
	public void deleteUnusedWatchListTemplates() {
		policyModuleDao.deleteUnusedWatchListTemplates();
	}

	@Override
	public void sendRanksAndWLs() {
		try {
			// Runs with the connection lock held by onServerStart. Enabled modules that the server
			// does not report are disabled first, so the enabled lists read below leave them out.
			syncPolicyAndConverterModules();
			
			log.debug("Sending content policies rank...");
			sendContentPoliciesRank();

			List<PolicyModuleDto> pModules = getEnabledModules();
			List<ConverterModuleDto> cvtModules = converterService.getEnabledModules();
			List<Service> services = servicesManager.getAllServices();
			List<IConfigurableModule> toBeSend 
					= new ArrayList<>(pModules.size() + services.size());
			
			/* Create proxies for all modules */
			int dsCnt = 0;
			// Proxies of the policy modules, converter modules and services are collected and sent
			// together in one call after the wait.
			for (PolicyModuleDto m : pModules) {
				toBeSend.add(PolicyModuleProxy.proxy(m));
				dsCnt += getDataSetsCount(m.getWatchLists());
			}
			
			for (ConverterModuleDto cvt : cvtModules) {
				toBeSend.add(ConverterModuleProxy.proxy(cvt));
				dsCnt += getDataSetsCount(cvt.getWatchLists());
			}
			
			for (Service s : services) {
				toBeSend.add(ServiceProxy.proxy(s));
				dsCnt += getDataSetsCount(s.getWatchLists());
			}
			
			// Any non-empty data set on an enabled watch list triggers a fixed wait of
			// WL_SEND_TIMEOUT before the watch lists are sent.
			if (dsCnt > 0) {
				/* ensure that all data sets are downloaded */
				sleep(WL_SEND_TIMEOUT);
			} else {
				log.info("No data sets or all data sets are empty");
			}

			log.debug("Sending rule modules and services watch lists...");
			sendWatchLists(toBeSend);

			notifyWatchListSend();
			appLogService.sendRefresh("pkg.href");
		} finally {
			// The server state becomes STARTED even when syncing or sending throws.
			connectionContext.setServerState(ServerState.STARTED);
		}
	}

	private void sleep(long timeout) {
		try {
			// An interrupt is logged and the wait ends early.
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
		}
	}
	
	private void notifyWatchListSend() {
		for (IWatchListListener l : watchListListeners) {
			l.onWatchListsSend();
		}
	}

	/**
	 * Counts only enabled watch lists whose data set has entries. For example, two enabled lists
	 * with totals 10 and 0 plus a disabled list with 5 give 1.
	 */
	private int getDataSetsCount(List<WatchListDto> wList) {
		int dsCnt = 0;
		
		if (CollectionUtils.isNotEmpty(wList)) {
			for (WatchListDto wl : wList) {
				if (wl.isEnabled() && wl.getDataSet() != null 
						&& wl.getDataSet().getTotal() > 0) {
					dsCnt++;
				}
			}
		}
		
		return dsCnt;
	}

	/**
	 * Returns true when at least one enabled module was missing on the server. An IOException
	 * while querying the server is logged and treated as no mismatch.
	 */
	private boolean syncPolicyAndConverterModules() {
		boolean needRefresh = false;
		try {
			ServerInfo info = outputService.requestServerInfo();
			needRefresh = syncModules(converterService, info.getConverterModules());
			// Policy modules are synced through springThis, so their enableModule calls pass
			// through the Spring proxy.
			if (syncModules(springThis, info.getPolicyModules())) 
				needRefresh = true;
			if (needRefresh) {
				log.warn("Server configuration misconfiguration: " + info);
			}
		} catch (IOException e) {
			log.warn("Modules synchronization failed", e);
		}
		
		return needRefresh;
	}

	private <E extends com.lanvovel.nf2sl.service.entity.Module, D extends ModuleDto> 
				boolean syncModules(IModuleService<E, D> service, List<E> svrModules) {
		boolean needRefresh = false;
		List<D> ctrlModules = service.getEnabledModules();
		for (D d : ctrlModules) {
			boolean moduleFound = false;
			for (E e : svrModules) {
				if (d.getModuleId() == e.getModuleId()) {
					moduleFound = true;
					break;
				}
			}
			
			if (!moduleFound) {
				log.warn("Module not loaded: " + d.getModuleId());
				try {
					service.enableModule(d.getId(), false, false, false);
				} catch (IOException e) {
					log.warn(e.getMessage(), e);
				}
				needRefresh = true;
			}
		}

		return needRefresh;
	}
	
	/******************************
	 * ConnectionListener
	 *******************************/
	
	@Override
	public void onServerStart() {
		// Runs on the task manager, so this callback returns at once; the lock is taken inside the
		// task.
		taskManager.execute(() -> {
			connectionContext.lock();
			try {
				/* Send priorities and watch lists to all enabled modules */
				springThis.sendRanksAndWLs();
			} finally {
				connectionContext.unlock();
			}
		});
	}

	@Override
	public void onServerFound() {
		// Do nothing
	}

	@Override
	public void onServerNotFound() {
		// Do nothing
	}

	@Override
	public void onServerStop() {
		// Do nothing
	}

	/******************************
	 * ILicenseListener
	 *******************************/
	
	@Override
	public void onLicenseChanged(License lic) {
		/* check enabled module against new license */
		if (lic.isAllModulesAllowed())
			return;
		
		// A license that allows all modules returns before any lookup.
		List<PolicyModuleDto> modules = getEnabledModules();
		StringBuilder disabledModules = null;
		for (PolicyModuleDto m : modules) {
			if (!lic.isModuleAllowed(m.getModuleId())) {
				log.warn("Module " + m.getModuleId() + " is not allowed");
				if (disabledModules == null) {
					// Builds a comma-separated id list, for example "12, 15", for a single warning
					// entry.
					disabledModules = new StringBuilder(String.valueOf(m.getModuleId()));
				} else {
					disabledModules.append(", ").append(m.getModuleId());
				}
				
				// The lock is taken per module rather than around the whole loop.
				connectionContext.lock();
				try {
					// An IOException is logged and the loop moves on to the next module.
					enableModule(m, false, true, true);
				} catch (IOException e) {
					log.warn(e.getMessage(), e);
				} finally {
					connectionContext.unlock();
				}
			}
		}
		
		if (disabledModules != null) {
			appLogService.saveCtrlLog(403, LogLevel.WARNING,
					"lic.modules.disabled", disabledModules);
		}
	}

	@Override
	public void onLicenseNotFound() {
		// Do nothing
	}

	@Override
	public void onLicenseExpired() {
		// Do nothing
	}

	@Override
	public void onLicenseCheckoutFailed(LicenseException exc) {
		// Do nothing
	}

	@Override
	public void onBlocksExceeded(int observationInterval, LicenseViolations violations) {
		// Do nothing
	}
	
	/******************************
	 * Private methods
	 *******************************/
	
	private void sendUpdatePolicyModuleCmd(PolicyModule moduleOld, PolicyModule moduleNew)
			throws NfiException {

		// Nothing is sent for a disabled module or while disconnected; in that case only the
		// stored change takes effect.
		if (moduleNew.isEnabled()
				&& connectionContext.isConnected()) {
			try {
				/* Send update parameters command to server */
				outputService.updateModule(
						PolicyModuleProxy.proxy(moduleOld),
						PolicyModuleProxy.proxy(moduleNew));
			} catch (IOException e1) {
				log.warn("Rule module custom parameters update failed", e1);
				throw new RuleModuleException("Module custom parameters update failed: "
						+ e1.getMessage(), e1);
			}
		}
	}
	
	private void sendUpdatePrioritiesCmd(List<ContentPolicyRank> policies) {
		// The connection rule matches the one for module updates, but applies regardless of module
		// state.
		if (connectionContext.isConnected()) {
			try {
				outputService.setContentPoliciesRank(policies);
			} catch (IOException e) {
				log.warn("Priorities update command send failed: " + e.getMessage(), e);
				throw new RuleModuleException("Module rank update failed: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected PolicyWatchListAssigner getWLAssigner() {
		// A new assigner is built on each call, wired to this service's DAO, data set service,
		// connection context and log service.
		return new PolicyWatchListAssigner();
	}
	
	/**
	 * Adapts the shared watch list assignment logic to policy modules, delegating every lookup and
	 * update to policyModuleDao.
	 */
	private class PolicyWatchListAssigner extends WatchListAssigner<PolicyModule> {
		
		protected PolicyWatchListAssigner() {
			super(PolicyModuleService.this.dataSetDao, PolicyModuleService.this.dsService,
					PolicyModuleService.this.connectionContext, PolicyModuleService.this.appLogService);
		}

		@Override
		protected IConfigurableModule toConfigurableModule(PolicyModule module) {
			return PolicyModuleProxy.proxy(module);
		}

		@Override
		protected PolicyModule findService(long moduleId) {
			return getModule(moduleId);
		}

		@Override
		protected WatchListDto findWatchList(long moduleId, int watchListId) {
			return policyModuleDao.getWatchList(moduleId, watchListId);
		}

		@Override
		protected WatchListTemplate findWatchListTemplate(long serviceId, int watchListId) {
			return policyModuleDao.getWatchListTemplate(serviceId, watchListId);
		}

		@Override
		protected DataSetDto getAssignedDataSet(long serviceId, int wlId) {
			return policyModuleDao.getAssignedDataSet(serviceId, wlId);
		}

		@Override
		protected void updateWatchList(WatchListDto wl) {
			policyModuleDao.updateWatchList(wl);
		}

		@Override
		protected boolean updateCmdAllowed(PolicyModule module) {
			// Server update commands are allowed only for enabled modules.
			return module.isEnabled();
		}

		@Override
		protected void enableWL(PolicyModule svc, WatchListDto wl) {
			policyModuleDao.enableWatchList(svc.getId(), wl.getId(), wl.isEnabled());
		}

		@Override
		protected void notifyWatchListStatusChanged(PolicyModule service, WatchListDto wl) {
			// The qualified call targets the outer private method, which defers listener
			// notification until commit.
			PolicyModuleService.this.notifyWatchListStatusChanged(service, wl);
		}
	}
	
	/**
	 * Lets notifyModuleAfterTransaction take a listener method reference such as
	 * IPolicyModuleListener::onModuleEnabled, which receives the listener and the DTO.
	 */
	private static interface IModuleNotifier {
		public void notify(IPolicyModuleListener l, PolicyModuleDto dto);
	}
}

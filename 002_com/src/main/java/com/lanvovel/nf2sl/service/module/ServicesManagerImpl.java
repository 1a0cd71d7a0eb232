/*
 * Keeps stored service records in step with the services read from a native library, and offers
 * service lookup, custom-parameter updates and watch-list operations. At startup,
 * synchronizeServices reads service metadata through a reader built for the library file, matches
 * each read service against the stored ones, saves it, and deletes stored services that found no
 * match; uploadDefaultDataSets then fills watch lists that have no data set from configured
 * resources. updateService holds the connection-context lock while it validates, stores and, when
 * connected, pushes parameter changes to the output service. Watch-list work goes to a fresh inner
 * assigner built from the injected DAOs and services, and status-change notifications wait until
 * commit when Spring transaction synchronization is active.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IServiceListener;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.ServiceNotFoundException;
import com.lanvovel.nf2sl.service.impl.ParamChangeActionImpl;
import com.lanvovel.nf2sl.service.impl.WatchListAssigner;
import com.lanvovel.nf2sl.service.module.reader.IServiceMetaInfoReader;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.validation.IServiceValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ServicesManagerImpl extends AbstractServiceManager implements IServicesManager {

	protected ICossOutputService outputService;

	protected IConnectionContext connectionContext;

	private IServicesDao servicesDao;

	private IModuleReaderFactory readerFactory;

	private String svrBinPath;

	private String servicesLibName;

	private IDataSetDao dataSetDao;

	private IDataSetService dataSetService;

	private IApplicationLogService appLogService;

	private ICustomValidatorsService validatorsService;

	private IServiceListener serviceListener;

	/**
	 * Each key is read as an array whose element 0 is a service internal name (String) and element
	 * 1 is a watch-list id (Integer). The map is only iterated, never looked up by key, and it is
	 * cleared after one upload.
	 */
	private Map<Object[], Resource> defaultDataSets;

	@Override
	public void setCossOutputService(ICossOutputService outputService) {
		this.outputService = outputService;
	}

	@Override
	public void setConnectionContext(IConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
	}

	@Override
	public void setServicesDao(IServicesDao servicesDao) {
		this.servicesDao = servicesDao;
	}

	@Override
	public void setReaderFactory(IModuleReaderFactory readerFactory) {
		this.readerFactory = readerFactory;
	}

	@Override
	public void setSvrBinPath(String svrBinPath) {
		this.svrBinPath = svrBinPath;
	}

	@Override
	public void setServicesLibName(String servicesLibName) {
		this.servicesLibName = servicesLibName;
	}

	@Override
	public void setDataSetDao(IDataSetDao dataSetDao) {
		this.dataSetDao = dataSetDao;
	}

	@Override
	public void setDataSetService(IDataSetService dataSetService) {
		this.dataSetService = dataSetService;
	}

	@Override
	public void setAppLogService(IApplicationLogService appLogService) {
		this.appLogService = appLogService;
	}

	@Override
	public void setValidatorsService(ICustomValidatorsService validatorsService) {
		this.validatorsService = validatorsService;
	}

	@Override
	public void setServiceListener(IServiceListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	@Override
	public void setDefaultDataSets(Map<Object[], Resource> defaultDataSets) {
		this.defaultDataSets = defaultDataSets;
	}

	/**
	 * Reads services from the library, creates or updates the stored ones
	 * and deletes those that are no longer present.
	 */
	@Override
	public void synchronizeServices() {
		List<ServiceDto> servicesNew;
		// A failed read returns before the deletion loop, so stored services are left untouched
		// rather than all being removed.
		try {
			servicesNew = readServices();
		} catch (Exception e) {
			appLogService.saveCtrlLog(LogLevel.CRITICAL, "svc.read.failed", e.getMessage());
			log.error("Services read failed: " + e.getMessage(), e);
			return;
		}
		List<ServiceDto> servicesOld = servicesDao.getAllServices();

		// A failure for one service is logged and the loop moves on. That service's stored record
		// was already taken off servicesOld during matching, so the delete loop below does not
		// remove it.
		for (ServiceDto svcNew : servicesNew) {
			try {
				synchronize(servicesOld, svcNew);
			} catch (Exception e) {
				appLogService.saveCtrlLog(LogLevel.CRITICAL, "svc.sync.failed", svcNew.getName(), e.getMessage());
				log.error("Services sync failed: " + e.getMessage(), e);
			}
		}
		// Whatever is still in servicesOld matched no service from the library, so it is deleted.
		for (ServiceDto svcOld : servicesOld) {
			log.info("Remove service: " + svcOld);
			servicesDao.deleteService(svcOld.getId());
		}
	}

	@Override
	public List<ServiceDto> readServices() throws Exception {
		// mapLibraryName turns a bare name into the platform file name, e.g. "svc" becomes
		// "libsvc.so" on Linux or "svc.dll" on Windows.
		File servicesLibFile = new File(svrBinPath, System.mapLibraryName(servicesLibName));
		IServiceMetaInfoReader reader = readerFactory.createNewServiceReader(servicesLibFile);
		return reader.readServices();
	}

	private void synchronize(List<ServiceDto> servicesOld, ServiceDto svcNew) {
		// Yields the matched stored record, or a new unsaved DTO that carries only the internal
		// name, so saveOrUpdateService below either updates or inserts.
		ServiceDto svcOld = findServiceAndRemove(servicesOld, svcNew);

		// The internal name is copied too, because a match may come from the display name alone.
		// For example, stored "a1"/"Scan" matched by read "a2"/"SCAN" ends up with internal name
		// "a2".
		svcOld.setInternalName(svcNew.getInternalName());
		svcOld.setName(svcNew.getName());
		svcOld.setDescription(svcNew.getDescription());
		// updateWatchLists and updateCustomParameters are not defined here, so they come from a
		// supertype; both run before the single save.
		updateWatchLists(svcOld, svcNew);
		updateCustomParameters(svcOld, svcNew);
		servicesDao.saveOrUpdateService(svcOld);

		log.info("Sync service: int_name=" + svcOld.getInternalName() + " id=" + svcOld.getId());
	}

	private ServiceDto findServiceAndRemove(List<ServiceDto> services, ServiceDto svc) {
		Iterator<ServiceDto> iter = services.iterator();
		while (iter.hasNext()) {
			ServiceDto tmp = iter.next();
			// The first stored record whose internal name equals the new one (null-safe, so two
			// nulls match) or whose display name matches ignoring case wins.
			if (StringUtils.equals(svc.getInternalName(), tmp.getInternalName()) ||
					StringUtils.equalsIgnoreCase(svc.getName(), tmp.getName())) {
				if (log.isDebugEnabled()) {
					log.debug("Update service: " + tmp);
				}
				// Removing the match ensures each stored record is claimed at most once. A second
				// read service with the same name then gets a new DTO instead of the same record.
				iter.remove();
				return tmp;
			}
		}
		log.info("Save service: " + svc);
		return new ServiceDto(svc.getInternalName());
	}

	/**
	 * Should be called after synchronization
	 */
	@Override
	public void uploadDefaultDataSets() {
		// Null means either that no defaults were configured or that an earlier call already
		// uploaded them.
		if (defaultDataSets == null) {
			return;
		}
		for (Map.Entry<Object[], Resource> entry : defaultDataSets.entrySet()) {
			// These casts sit outside the try, so a key of another shape throws out of the whole
			// method instead of skipping that one entry.
			String svcName = (String) entry.getKey()[0];
			Integer wlId = (Integer) entry.getKey()[1];
			Long svcId = servicesDao.getServiceIdByInternalName(svcName);
			if (svcId == null) {
				log.error("Service not found: " + svcName);
				continue;
			}
			WatchListDto wl = servicesDao.getWatchList(svcId, wlId);
			if (wl == null) {
				log.error("Watch list not found: " + svcName + ": " + wlId);
				continue;
			}
			// Only watch lists with no assigned data set get the default; any existing assignment
			// is kept.
			if (wl.getDataSet() == null) {
				log.debug("Setting default watch list: " + svcName + ": " + wlId);
				// try-with-resources closes the resource stream. A failed upload for one entry is
				// logged and the loop continues.
				try (InputStream input = entry.getValue().getInputStream()) {
					DataSetDto ds = new DataSetDto();
					ds.setName(dataSetService.getUniqueDataSetName(null, wl.getName()));
					assignDataSetStream(svcId, wlId, ds, input);
				} catch (Exception e) {
					log.error(entry.getValue().getFilename() + " upload failed", e);
				}
			}
		}
		// Dropping the map makes any later call a no-op, so the defaults are uploaded once per
		// instance.
		defaultDataSets = null;
	}

	@Override
	public List<Service> getAllServices() {
		List<ServiceDto> servicesDtos = servicesDao.getAllServices();
		List<Service> services = new ArrayList<>(servicesDtos.size());
		for (ServiceDto dto : servicesDtos) {
			services.add(DtoUtils.dtoToService(dto));
		}
		return services;
	}

	@Override
	public Service getService(long id) {
		ServiceDto dto = servicesDao.getService(id);
		return DtoUtils.dtoToService(dto);
	}

	@Override
	public ServiceDto getService(String internName) {
		ServiceDto svc = servicesDao.getServiceByInternalName(internName);
		if (svc != null) {
			return svc;
		}
		// A missing service raises ServiceNotFoundException instead of returning null;
		// getServiceId below does the same.
		throw new ServiceNotFoundException();
	}

	@Override
	public long getServiceId(String internName) {
		Long id = servicesDao.getServiceIdByInternalName(internName);
		if (id != null) {
			return id;
		}
		throw new ServiceNotFoundException();
	}

	@Override
	public WatchListDto getWatchList(long svcId, int wlId) {
		return servicesDao.getWatchList(svcId, wlId);
	}

	/**
	 * Service internal name cannot be updated.
	 */
	@Override
	public Service updateService(Service service) {
		log.debug("Updating service: " + service.getId());
		// The lock spans the read, validation, stored update and module command. The finally block
		// releases it even when validation or the command throws.
		connectionContext.lock();
		try {
			Service serviceOld = getService(service.getId());
			if (serviceOld == null) {
				throw new ServiceNotFoundException();
			}
			final ParamChangeActionImpl changes = new ParamChangeActionImpl();
			// Returns whether any custom parameter differs and records each old/new pair in
			// changes, which feeds the per-parameter log entries below.
			final boolean needUpdate = CustomParamUtils.validateCustomParameters(serviceOld, service, changes);
			if (needUpdate) {
				// A custom validator can throw here, which stops the update before anything is
				// stored or sent.
				customValidation(serviceOld, service);
				servicesDao.updateCustomParameters(DtoUtils.serviceToDto(service));
				sendUpdateServiceCmd(serviceOld, service);
				for (ParamChangeActionImpl.Change c : changes.getChanges()) {
					appLogService.saveCtrlLogRollbackSupport(LogLevel.INFO, "svc.update",
							serviceOld.getName(), c.getName(), c.getOldValue(), c.getNewValue());
				}
				log.info("Service custom parameters has been updated: " + serviceOld.getInternalName());
			} else {
				log.info("Service is not changed, ignore update: " + service.getId());
			}
		} finally {
			connectionContext.unlock();
		}
		// The result is re-read from the store after the lock is released, so it reflects what was
		// saved.
		return getService(service.getId());
	}

	private void customValidation(Service svcOld, Service svcNew) {
		IServiceValidator validator = validatorsService.getServiceValidator(svcOld.getInternalName());
		if (validator != null) {
			if (log.isTraceEnabled()) {
				log.trace(validator.getClass().getName() + " validating " + svcNew.getInternalName());
			}
			validator.validate(svcOld, svcNew);
		} else if (log.isTraceEnabled()) {
			log.trace("Custom service validator not found " + svcNew.getInternalName());
		}
	}

	private void sendUpdateServiceCmd(Service serviceOld, Service serviceNew) throws NfiException {
		// When there is no connection, only the stored values change and no command is sent.
		if (connectionContext.isConnected()) {
			try {
				// The incoming object takes the old internal name, so an update cannot rename the
				// module the command targets.
				serviceNew.setInternalName(serviceOld.getInternalName());
				outputService.updateModule(ServiceProxy.proxy(serviceOld), ServiceProxy.proxy(serviceNew));
			} catch (IOException e) {
				log.warn("Service custom parameters update failed", e);
				// IOException is wrapped in ServiceException, so callers see the failure as a
				// service error.
				throw new ServiceException("Service custom parameters update failed: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void assignDataSetToWatchList(long serviceId, int watchListId, DataSetDto dataSet) {
		getWLAssigner().assignDataSetToWatchList(serviceId, watchListId, dataSet);
	}

	@Override
	public void enableWatchList(Long serviceId, int wlId, boolean enable) {
		getWLAssigner().enableWatchList(serviceId, wlId, enable);
		// After the enable flag changes, a refresh with key "ds.href" is sent through the log
		// service; the four-argument overload below does the same.
		appLogService.sendRefresh("ds.href");
	}

	@Override
	public void enableWatchList(Long serviceId, int wlId, boolean enable, boolean force) {
		getWLAssigner().enableWatchList(serviceId, wlId, enable, force);
		appLogService.sendRefresh("ds.href");
	}

	@Override
	public byte[] exportWatchListTemplate(Long serviceId, int wlId) {
		return getWLAssigner().exportWatchListTemplate(serviceId, wlId);
	}

	@Override
	public void importDataRecords(Long svcId, int watchListId, InputStream input) throws IOException {
		getWLAssigner().importDataRecords(svcId, watchListId, input);
	}

	@Override
	public void updateDataRecords(Long svcId, int watchListId, List<DataRecordDto> dataRecords) {
		getWLAssigner().updateDataRecords(svcId, watchListId, dataRecords);
	}

	@Override
	public DataSetDto assignDataSetStream(Long svcId, int watchListId, DataSetDto ds, InputStream input)
			throws IOException {
		getWLAssigner().assignDataSetStream(svcId, watchListId, ds, input);
		// Returns the same DTO that was passed in, after the assigner has processed it.
		return ds;
	}

	@Override
	public DataSetDto assignDataSet(Long svcId, int watchListId, DataSetDto ds) {
		assignDataSetToWatchList(svcId, watchListId, ds);
		return ds;
	}

	/**
	 * A new assigner is made on every call, and it takes the injected fields at construction, so
	 * the setters must run before any watch-list operation.
	 */
	protected ServiceWatchListAssigner getWLAssigner() {
		return new ServiceWatchListAssigner();
	}

	@Override
	public void notifyWatchListStatusChanged(Service service, WatchListDto wl) {
		notifyAfterTransaction(svc -> serviceListener.onWatchListStatusChanged(service, wl), service);
	}

	private void notifyAfterTransaction(Consumer<Service> consumer, Service svc) {
		// With synchronization active, the listener runs only in afterCommit, so it never fires
		// for a rolled-back transaction. Otherwise it runs at once.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					consumer.accept(svc);
				}
			});
		} else {
			consumer.accept(svc);
		}
	}

	/**
	 * Binds the generic watch-list assigner to Service entities, and reaches the outer instance's
	 * DAO and lookups for every data access.
	 */
	private class ServiceWatchListAssigner extends WatchListAssigner<Service> {

		protected ServiceWatchListAssigner() {
			super(ServicesManagerImpl.this.dataSetDao, ServicesManagerImpl.this.dataSetService,
					ServicesManagerImpl.this.connectionContext, ServicesManagerImpl.this.appLogService);
		}

		@Override
		protected IConfigurableModule toConfigurableModule(Service service) {
			return ServiceProxy.proxy(service);
		}

		@Override
		protected Service findService(long serviceId) {
			return ServicesManagerImpl.this.getService(serviceId);
		}

		@Override
		protected WatchListDto findWatchList(long serviceId, int watchListId) {
			return ServicesManagerImpl.this.servicesDao.getWatchList(serviceId, watchListId);
		}

		@Override
		protected WatchListTemplate findWatchListTemplate(long serviceId, int watchListId) {
			return ServicesManagerImpl.this.servicesDao.getWatchListTemplate(serviceId, watchListId);
		}

		@Override
		protected DataSetDto getAssignedDataSet(long serviceId, int wlId) {
			return ServicesManagerImpl.this.servicesDao.getAssignedDataSet(serviceId, wlId);
		}

		@Override
		protected void updateWatchList(WatchListDto wl) {
			ServicesManagerImpl.this.servicesDao.updateWatchList(wl);
		}

		@Override
		protected boolean updateCmdAllowed(Service service) {
			// Services place no restriction on sending the update command to the module.
			return true;
		}

		@Override
		protected void enableWL(Service svc, WatchListDto wl) {
			// Stores the watch list's own current enabled flag, so the caller must set it on wl
			// before this runs.
			ServicesManagerImpl.this.servicesDao.enableWatchList(svc.getId(), wl.getId(), wl.isEnabled());
		}

		@Override
		protected void notifyWatchListStatusChanged(Service service, WatchListDto wl) {
			// Delegates to the outer method so that assigner notifications also wait until commit.
			ServicesManagerImpl.this.notifyWatchListStatusChanged(service, wl);
		}
	}
}

package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IServicesDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.module.IModuleReaderFactory;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Interacts with SCAPI to synchronize list of services and its WatchLists.</p>
 * 
 *
 */
public interface IServicesManager extends IWatchListService<Long> {

    /**
     * This literal is repeated in ISnmpService and the two must stay equal. A class implementing
     * both interfaces has to qualify the name, because an unqualified use is ambiguous.
     */
    String SNMP_SVC_INTERNAL_NAME = "snmp_service";
    String MDT_SVC_INTERNAL_NAME = "mdt_service";

    @Required
    void setCossOutputService(ICossOutputService cossOutputService);

    @Required
    void setConnectionContext(IConnectionContext connectionContext);

    @Required
    void setServicesDao(IServicesDao servicesDao);

    @Required
    void setTemplateDao(ITemplateDao templateDao);

    @Required
    void setReaderFactory(IModuleReaderFactory readerFactory);

    @Required
    void setSvrBinPath(String svrBinPath);

    @Required
    void setServicesLibName(String servicesLibName);

    @Required
    void setDataSetDao(IDataSetDao dataSetDao);

    @Required
    void setDataSetService(IDataSetService dataSetService);

    @Required
    void setAppLogService(IApplicationLogService appLogService);

    @Required
    void setValidatorsService(ICustomValidatorsService validatorsService);

    @Required
    void setServiceListener(IServiceListener serviceListener);

    /**
     * The only setter here not marked required. Its keys are arrays, which compare by identity, so
     * a lookup with a freshly built array never matches.
     */
    void setDefaultDataSets(Map<Object[],Resource> dataSets);

    /**
     * Obtains list of services from the server and calls all registered listeners.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void synchronizeServices();

    /**
     * <p>Uploads default DataSets for system services the first time.</p>
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void uploadDefaultDataSets();

    /**
     * <p>Reads all active services from the SCAPI server.</p>
     *
     * @return the collection of available services
     * @throws Exception if unexpected problems occurs
     */
    List<ServiceDto> readServices() throws Exception;

    /**
     * Read-only, and it times out after 30 seconds.
     */
    @Transactional(readOnly = true, rollbackFor=Throwable.class, timeout = 30)
    List<Service> getAllServices();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    Service getService(long id);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    ServiceDto getService(String serviceName);

    /**
     * Returns a primitive, so a missing service cannot be signalled with null.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    long getServiceId(String serviceName);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    WatchListDto getWatchList(long serviceId, int watchListId);

	/**
	 * <p>Updates fields of local {@link Service} records based on current state on the remote server.</p>
	 *
	 * @param service the service to be updated
	 * @return reloaded service entity
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	Service updateService(Service service);

    /**
     * Processes state changes for specified watchlists
     * @param service service which watchlists have been changed
     * @param watchList changed watchlist
     */
	void notifyWatchListStatusChanged(Service service, WatchListDto watchList);
}

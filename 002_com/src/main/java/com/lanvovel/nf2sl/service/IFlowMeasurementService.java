package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.data.dao.IDataSetDao;
import com.lanvovel.nf2sl.data.dao.IFlowMeasurementDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.service.entity.LicenseManager;
import com.lanvovel.nf2sl.service.entity.LicenseUsageStat;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.PeerLicenseUsage;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.scheduling.ITimeFlowMeasurementTask;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Every transactional method here rolls back on any Throwable, checked exceptions included; by
 * default Spring rolls back only on unchecked exceptions and errors.
 */
public interface IFlowMeasurementService extends INfoClientService {

	void setStatService(IStatisticsService statService);

	void setMeasurementDao(IFlowMeasurementDao measurementDao);

	void setDataSetDao(IDataSetDao dataSetDao);

	void setPolicyModuleDao(IPolicyModuleDao policyModuleDao);

	void setConnectionContext(IConnectionContext connectionContext);

	void setTaskManager(ITaskManager taskManager);

	void setTimeFlowMeasurementTask(ITimeFlowMeasurementTask task);

	String getNfoUuid();

	void refresh();

	/**
	 * Read-write, as are updateTimeUnit, getBlocksViolations, saveLicenseUsage and
	 * saveLicenseManager; every other transactional method here runs read-only.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	boolean updateDateUnit();

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	void sendLicenseUsageToLicenseManager(boolean force);

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	boolean updateTimeUnit();

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	List<FlowMeasurement> getFlowMeasurement(Date start, Date end);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	byte[] exportFlowMeasurement();

	/**
	 * Read-write, while getLicenseUsageViolations with the same first two parameters is read-only;
	 * changing either annotation changes the transaction mode its implementation runs in.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	LicenseViolations getBlocksViolations(long asn5min_current, long asn5min_, int threshold);

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	void saveLicenseUsage(PeerLicenseUsage licenseUsage);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	List<LicenseUsageDto> getLicenseUsage(Date date);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	LicenseUsageStat getLicenseUsageStat(Date toDate, String nfoUuid);
	
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	byte[] exportLicenseUsageStat(Date toDate, String nfoUuid);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	List<LicenseUsageSum> getLicenseUsageSum(Date date);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	byte[] exportLicenseUsageSum();

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	LicenseViolations getLicenseUsageViolations(long asn5min_current, long asn5min_, int pageNr);

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	LicenseManager getLicenseManager();

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	LicenseManager saveLicenseManager(LicenseManager lm);
	
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	void updateLicenseFromLicenseManager();
}

/*
 * Request handler for configuration requests that declares required setters for its services and
 * request builder, and narrows processRequest to run in a writable transaction. That transaction
 * rolls back on any Throwable and times out after 30 seconds.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServicesManager;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

public interface IConfigurationRequestHandler extends IPceRequestHandler {

	@Required
	void setConfigService(IConfigurationService configService);

	@Required
	void setPolicyService(IPolicyModuleService policyService);

	@Required
	void setConverterService(IConverterModuleService converterService);

	@Required
	void setServiceManager(IServicesManager servicesManager);

	@Required
	void setRequestBuilder(ITlvRequestBuilder requestBuilder);

	/**
	 * Process request from NFO server and return response data.
	 * 
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = { Throwable.class }, timeout = 30)
	DataRecord processRequest(DataRecord dr) throws Exception;

}

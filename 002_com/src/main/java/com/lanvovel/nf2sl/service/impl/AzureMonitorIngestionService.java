/*
 * Builds Azure Monitor Logs Ingestion output clients by copying each stored record's properties
 * onto the AzureMonitorIngestionConfigurator that newBootstrapper creates. Unlike the blob
 * service, it passes its server type to the base class and overrides only property mapping and
 * bootstrapper creation.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.AzureMonitorIngestionProperties;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.azure.monitor.AzureMonitorIngestionConfigurator;

public class AzureMonitorIngestionService extends MultiClientOutputService<AzureMonitorIngestionConfigurator> {

	public AzureMonitorIngestionService() {
		super(LogServerType.AZURE_MONITOR_INGESTION, "AzureMonitorLogsIngestion");
	}

	@Override
	protected void setProperties(AzureMonitorIngestionConfigurator conf, LogServerDto out) {
		// Each property id maps to one configurator setter, applied in the order the record lists
		// its properties.
		for (LogServerProperty p: out.getProperties()) {
			AzureMonitorIngestionProperties prop = AzureMonitorIngestionProperties.getById(p.getId());

			switch (prop) {
				case TENANT_ID:
					conf.setTenantId(p.getValue());
					break;
				case APPLICATION_ID:
					conf.setApplicationId(p.getValue());
					break;
				case SECRET_KEY:
					// The secret is handed over as a char array, and a null value stays null
					// instead of failing on toCharArray.
					conf.setSecretKey(p.getValue() != null ? p.getValue().toCharArray() : null);
					break;
				case DCE:
					conf.setDataCollectionEndpoint(p.getValue());
					break;
				case DCR_ID:
					conf.setDataCollectionRuleId(p.getValue());
					break;
				case DCR_SOURCE_NAME:
					conf.setDataStreamName(p.getValue());
					break;
				case AD_ENDPOINT:
					conf.setActiveDirectoryEndpointUrl(p.getValue());
					break;
				case OUT_THREADS:
					conf.setOutThreads(Integer.parseInt(p.getValue()));
					break;
				case OUT_INTERVAL:
					// The interval is stored in seconds, so "5" becomes 5000 milliseconds.
					conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
					break;
			}
		}
	}

	@Override
	protected OutputBootstrapper<AzureMonitorIngestionConfigurator> newBootstrapper(LogServerDto out) {
		return new OutputBootstrapper<>(getOutputName(out),
				new AzureMonitorIngestionConfigurator(outputLogService));
	}
}

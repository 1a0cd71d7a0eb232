package com.lanvovel.output.azure.monitor;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.StandInConfigurator;

/**
 * Stand-in for the output library's Azure Monitor logs ingestion output: it takes the settings
 * and counts what it receives (see {@link StandInConfigurator}).
 */
public class AzureMonitorIngestionConfigurator extends StandInConfigurator {

    public AzureMonitorIngestionConfigurator(ILogService logService) {
        super(logService, -1);
    }

    public void setTenantId(String tenantId) {
        set("tenantId", tenantId);
    }

    public void setApplicationId(String applicationId) {
        set("applicationId", applicationId);
    }

    public void setSecretKey(char[] secretKey) {
        set("secretKey", secretKey);
    }

    public void setDataCollectionEndpoint(String dataCollectionEndpoint) {
        set("dataCollectionEndpoint", dataCollectionEndpoint);
    }

    public void setDataCollectionRuleId(String dataCollectionRuleId) {
        set("dataCollectionRuleId", dataCollectionRuleId);
    }

    public void setDataStreamName(String dataStreamName) {
        set("dataStreamName", dataStreamName);
    }

    public void setActiveDirectoryEndpointUrl(String activeDirectoryEndpointUrl) {
        set("activeDirectoryEndpointUrl", activeDirectoryEndpointUrl);
    }
}

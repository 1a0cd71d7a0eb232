/*
 * Configures an Azure Monitor Logs output from a stored log server's properties and creates its
 * bootstrapper. It plugs into the multi-client output base class under its type and name.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.AzureMonitorLogsProperty;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.azure.monitor.AzureMonitorLogsConfigurator;

public class AzureMonitorLogsService extends MultiClientOutputService<AzureMonitorLogsConfigurator> {

	public AzureMonitorLogsService() {
		super(LogServerType.AZURE_MONITOR_LOGS, "AzureMonitorLogs");
	}

	@Override
	protected void setProperties(AzureMonitorLogsConfigurator conf, LogServerDto out) {
		for (LogServerProperty p: out.getProperties()) {
			// getById chooses the constant; constants other than the five handled cases pass
			// through the switch with no effect.
			switch (AzureMonitorLogsProperty.getById(p.getId())) {
				case WORKSPACE_ID:
					conf.setWorkspaceId(p.getValue());
					break;
				case SHARED_KEY:
					// The key is handed over as a char array; a null value is passed on as null.
					conf.setSharedKey(p.getValue() != null ? p.getValue().toCharArray() : null);
					break;
				case LOG_TYPE:
					conf.setLogType(p.getValue());
					break;
				case OUT_THREADS:
					// parseInt throws NumberFormatException on a null or non-numeric value, which
					// ends the loop.
					conf.setOutThreads(Integer.parseInt(p.getValue()));
					break;
				// The stored value is converted to milliseconds, so 5 becomes 5000.
				case OUT_INTERVAL:
					// seconds
					conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
					break;
			}
		}
	}

	@Override
	protected OutputBootstrapper<AzureMonitorLogsConfigurator> newBootstrapper(LogServerDto out) {
		// Passes the inherited outputLogService into the configurator and names the bootstrapper
		// with getOutputName.
		return new OutputBootstrapper<>(getOutputName(out), new AzureMonitorLogsConfigurator(outputLogService));
	}
}

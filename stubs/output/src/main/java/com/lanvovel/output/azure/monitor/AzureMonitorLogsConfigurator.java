package com.lanvovel.output.azure.monitor;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.StandInConfigurator;

/**
 * Stand-in for the output library's Azure Monitor Logs (data collector) output: it takes the
 * settings and counts what it receives (see {@link StandInConfigurator}).
 */
public class AzureMonitorLogsConfigurator extends StandInConfigurator {

    public AzureMonitorLogsConfigurator(ILogService logService) {
        super(logService, -1);
    }

    public void setWorkspaceId(String workspaceId) {
        set("workspaceId", workspaceId);
    }

    public void setSharedKey(char[] sharedKey) {
        set("sharedKey", sharedKey);
    }

    public void setLogType(String logType) {
        set("logType", logType);
    }
}

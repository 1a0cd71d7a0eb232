/*
 * Writes a ZIP archive to the caller's stream, holding the server's log directory plus log files
 * fetched from updaters. zipLogs resolves the directory under the NFC bin path, asks the agent
 * listener for log tasks, and zips the directory. It then waits on those tasks and zips each file
 * they deliver. Once requested, the tasks are removed from the updater task service even when
 * zipping throws, and a task list that is still non-empty afterwards is recorded as a warning in
 * the controller log.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IAgentListener;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.ILogService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IUpdaterTaskService;
import com.lanvovel.nf2sl.service.ZipService;
import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Required;

/**
 * Archive container logs
 */
public class LogService extends ZipService implements ILogService {
    private IServerStaticConfig serverStaticConfig;
    private IConfigurationService configService;
    private IApplicationLogService appLogService;
    private IAgentListener agentListener;
    private IUpdaterTaskService updaterTaskService;

    @Required
    public void setServerStaticConfig(IServerStaticConfig serverStaticConfig) {
        this.serverStaticConfig = serverStaticConfig;
    }

    @Required
    public void setConfigService(IConfigurationService configService) {
        this.configService = configService;
    }

    @Required
    public void setAppLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Required
    public void setAgentListener(IAgentListener agentListener) {
        this.agentListener = agentListener;
    }

    @Required
    public void setUpdaterTaskService(IUpdaterTaskService updaterTaskService) {
        this.updaterTaskService = updaterTaskService;
    }

    @Override
    public void zipLogs(OutputStream output) throws IOException {
        log.debug("Logs requested");

        // The directory is resolved before any log tasks are requested, so a missing directory
        // fails without starting updater tasks.
        File dir = getLogDirectory();

        List<TaskId> tasks = agentListener.requestLogs();
        if (log.isDebugEnabled()) {
            log.debug("Send logs request to " + tasks.size() + " updaters");
        }

        byte[] buffer = new byte[4096];
        try (ZipOutputStream zipOut = new ZipOutputStream(output)) {
            zipDir(zipOut, buffer, dir, dir.getName());
            appendUpdatersLogs(zipOut, buffer, tasks);
        } finally {
            updaterTaskService.removeTasks(tasks);
        }

        if (!tasks.isEmpty()) {
            appLogService.saveCtrlLog(LogLevel.WARNING, "upd.updater.logs.failed", tasks.size());
        }
    }

    private void appendUpdatersLogs(ZipOutputStream zipOut, byte[] buffer, List<TaskId> tasks) throws IOException {
        // Each delivered file is zipped under its bare name, and a failure on one file is only
        // logged, so the remaining files are still added.
        updaterTaskService.waitTasks(tasks, (long taskId, File f) -> {
            if (f.isFile()) {
                try {
                    zipFile(zipOut, buffer, f, f.getName());
                } catch (Exception e) {
                    log.error("NFO External Data Feeder logs zip failed: " + f.getName(), e);
                }
            } else {
                log.error(f.getPath() + " is not a file");
            }
        }, 30);
    }

    private File getLogDirectory() throws IOException {
        String logDir = serverStaticConfig.getLogDir();
        if (logDir == null) {
            throw new NfiException("Log directory not found");
        }

        // The configured log directory is taken as relative to the NFC bin path; for example, bin
        // /opt/nfc and logs give /opt/nfc/logs on Unix.
        logDir = configService.getNfcBin() + File.separatorChar + logDir;
        File dir = new File(logDir);
        if (!dir.isDirectory()) {
            throw new NfiException("Log directory not found: " + logDir);
        }
        // The canonical form resolves . and .. segments and links, so the folder name used for the
        // archive is the real directory name.
        return dir.getCanonicalFile();
    }
}

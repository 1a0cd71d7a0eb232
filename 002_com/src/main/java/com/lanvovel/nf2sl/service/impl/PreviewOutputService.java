/*
 * Runs preview outputs for a limited capture time. findOutputs gathers both preview server types,
 * and configureClients checks them and configures only the enabled ones. onStart schedules a task
 * that, after the capture time, closes the client and disables the output in the configuration.
 * stopTasks holds the pending stop task of each started output; onClose, stop and a newer start of
 * the same output cancel it.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.PreviewProperty;
import com.lanvovel.nf2sl.service.ILogServerConfigurator;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.preview.PreviewConfigurator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class PreviewOutputService extends MultiClientOutputService<PreviewConfigurator> {

    private final ILogServerConfigurator logServerConfigurator;
    private final ITaskManager taskManager;
    /**
     * Written by configuration calls and read by scheduled tasks. Entries whose task has finished
     * are pruned at the next configureClients.
     */
    protected final Map<LogServerDto, ScheduledFuture<?>> stopTasks = new ConcurrentHashMap<>();

    public PreviewOutputService(ILogServerConfigurator logServerConfigurator, ITaskManager taskManager) {
        // No server type is passed here; findOutputs is overridden to collect both preview types.
        super(null, "Preview");
        this.logServerConfigurator = logServerConfigurator;
        this.taskManager = taskManager;
    }

    @Override
    protected Set<LogServerDto> configureClients(List<LogServerDto> outputs) {
        stopTasks.entrySet().removeIf(e -> e.getValue().isDone());
        Set<LogServerDto> keys = new HashSet<>();
        for (LogServerDto out : outputs) {
            // A single non-preview output aborts the whole call, and outputs after it in the list
            // are not configured.
            if (!LogServerType.isPreview(out.getServerType())) {
                throw new IllegalArgumentException("Preview invalid output type: " + out.getServerType());
            }
            if (out.isEnabled()) {
                try {
                    keys.add(configure(out));
                } catch (Throwable t) {
                    log.warn(out.getName() + " init failed", t);
                    appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.start.failed", out.getName(), t);
                }
            }
        }
        return keys;
    }

    @Override
    protected void setProperties(PreviewConfigurator conf, LogServerDto out) {
        for (LogServerProperty p : out.getProperties()) {
            PreviewProperty prop = PreviewProperty.getById(p.getId());
            switch (prop) {
                case BUFFER_SIZE -> conf.setBufferSize(Integer.parseInt(p.getValue()));
                case FILTER -> conf.setRegexp(StringUtils.defaultIfEmpty(p.getValue(), null));
            }
        }
    }

    @Override
    protected List<LogServerDto> findOutputs() {
        List<LogServerDto> outputs = new ArrayList<>();
        outputs.addAll(configDao.getLogServersByType(LogServerType.PREVIEW_SYSLOG.getId()));
        outputs.addAll(configDao.getLogServersByType(LogServerType.PREVIEW_JSON.getId()));
        return outputs;
    }

    @Override
    protected OutputBootstrapper<PreviewConfigurator> newBootstrapper(LogServerDto out) {
        return new OutputBootstrapper<>(getOutputName(out), new PreviewConfigurator(outputLogService));
    }

    @Override
    protected void onStart(LogServerDto key, OutputBootstrapper<PreviewConfigurator> client) {
        // The delay is the output's CAPTURE_TIME text, parsed to seconds.
        long timeout = TimeUtils.parseDurationSeconds(key.findProperty(PreviewProperty.CAPTURE_TIME).getValue());
        // Cancels the stop task of an earlier start of this output, so only the new task can
        // disable it.
        cancelTask(key);
        // Lets the task compare against its own future, which exists only after execute returns.
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        ScheduledFuture<?> task = taskManager.execute(() -> {
            // Uses the same monitor as stop(), so a scheduled stop cannot interleave with a full
            // shutdown.
            synchronized (this) {
                // cancel(false) does not interrupt a task that is already running. A replaced or
                // cancelled task therefore returns here instead of closing a client that now
                // belongs to a newer start.
                if (stopTasks.get(key) != self.get()) {
                    return;
                }
                try {
                    client.close();
                    stopTasks.remove(key);
                    // Stores the output as disabled; configureClients configures only enabled
                    // outputs, so later calls skip it.
                    logServerConfigurator.enableOutput(key.getId(), false);
                } catch (Exception e) {
                    log.warn(key.getName() + " disabling failed", e);
                }
            }
        }, timeout);
        self.set(task);
        stopTasks.put(key, task);
    }

    @Override
    protected void onClose(LogServerDto key, OutputBootstrapper<PreviewConfigurator> client) {
        cancelTask(key);
    }

    private void cancelTask(LogServerDto key) {
        ScheduledFuture<?> task = stopTasks.remove(key);
        if (task != null) {
            task.cancel(false);
        }
    }

    @Override
    protected synchronized void stop() {
        // Cancels every pending stop before the base class stops the clients.
        stopTasks.forEach((k,v) -> v.cancel(false));
        stopTasks.clear();
        super.stop();
    }

    @Override
    public void onServerStop() {
        // Disables all preview outputs in the stored configuration; a refresh is sent only when
        // that call returns true.
        if (configDao.disablePreviewLogServers()) {
            appLogService.sendRefresh("cfg.href");
        }
    }
}

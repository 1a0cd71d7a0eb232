/*
 * Keeps a registry of pending updater tasks and fills them with the responses that arrive
 * asynchronously from updaters. A caller first gets an id from createTask, sends the request
 * elsewhere, then polls with waitTasks until onTaskResponse or onLogResponse has filled the task
 * or the timeout runs out. The shared map is synchronized, and each task's content is set at most
 * once, so concurrent responses cannot overwrite a delivered result. Temporary log files attached
 * to tasks are deleted when the task is consumed or removed.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IClientBroadcaster;
import com.lanvovel.nf2sl.service.IUpdaterTaskListener;
import com.lanvovel.nf2sl.service.IUpdaterTaskService;
import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdaterTaskService implements IUpdaterTaskService {
    private static final Log log = LogFactory.getLog(UpdaterTaskService.class);

    /**
     * Generated ids start at 1024 and only increase, so they never reach id 1, which
     * onTaskResponse reserves for agent status results.
     */
    private final AtomicLong taskIdGenerator = new AtomicLong(1024);
    /**
     * Keys are held weakly, so an entry may vanish once no caller keeps its TaskId object. Lookups
     * with a freshly built TaskId depend on TaskId's equality.
     */
    private final Map<TaskId, Task<?>> tasks = Collections.synchronizedMap(new WeakHashMap<>());

    private IApplicationLogService appLogService;
    private IClientBroadcaster broadcaster;

    @Override
    public void setAppLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Override
    public void setBroadcaster(IClientBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public TaskId createTask() {
        TaskId tId = new TaskId(taskIdGenerator.getAndIncrement());
        tasks.put(tId, new Task<>());
        return tId;
    }

    @Override
    public <E> void waitTasks(List<TaskId> taskIdList, IUpdaterTaskListener<E> taskListener, int timeoutSec) {
        // The counter grows only when a pass finds nothing and the loop sleeps one second. For
        // example, timeoutSec 5 allows five empty passes, while passes that deliver responses
        // repeat at once without counting.
        int i = 0;
        // Finished ids are removed from the caller's list through its iterator, so the list must
        // be modifiable. On return it holds only the ids that timed out.
        while (!taskIdList.isEmpty() && i < timeoutSec) {
            boolean noResponse = true;

            for (Iterator<TaskId> iter = taskIdList.iterator(); iter.hasNext();) {
                TaskId taskId = iter.next();
                Task<E> t = getTask(taskId);
                if (t.getContent() != null) {
                    // The finally block drops the task and deletes its temp file even when the
                    // listener throws, so a failing listener cannot leave the entry or the file
                    // behind.
                    try {
                        taskListener.onResponse(taskId.getId(), t.getContent());
                    } finally {
                        tasks.remove(taskId);
                        deleteTask(t);
                        iter.remove();
                    }
                    noResponse = false;
                }
            }
            if (!taskIdList.isEmpty() && noResponse) {
                log.debug("Waiting responses from updaters...");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.warn("Updaters responses sleep interrupted: " + e.getMessage());
                    // Restores the interrupt flag and gives up waiting. Undelivered ids stay in
                    // the list.
                    Thread.currentThread().interrupt();
                    return;
                }
                i++;
            }
        }
    }

    @Override
    public void onTaskResponse(UpdaterTaskResponse<?> response) {
        // A failure to save the log only produces a warning, so the task result is still handled.
        if (response.getLogMessage() != null) {
            response.getLogMessage().setReadFlag(true);
            try {
                appLogService.saveAppLog(response.getLogMessage());
            } catch (Exception e) {
                log.warn("NFO External Data Feeder log save failed: " + e.getMessage());
            }
        }
        // Id 1 is not a registered task: its content is cast to AgentTaskResult and broadcast to
        // clients instead of being stored.
        if (response.getTaskId() == 1) {
            log.debug(response.getContent());
            AgentTaskResult result = (AgentTaskResult) response.getContent();
            result.setUpdaterId(response.getUpdaterId());
            broadcaster.onAgentTaskStatusChange(result);
        } else {
            Task<UpdaterTaskResponse<?>> t = getTask(new TaskId(response.getTaskId()));
            if (t != null) {
                // Only the first response is kept, because setContent does nothing once the task
                // holds a value.
                t.setContent(response);
            } else {
                log.warn("Task not found: " + response.getTaskId());
            }
        }
    }

    @Override
    public void onLogResponse(String updaterId, Long taskId, InputStream input) throws IOException {
        TaskId tIdObj = new TaskId(taskId);
        Task<File> t = getTask(tIdObj);
        if (t == null) {
            throw new IllegalArgumentException("Task not found: " + taskId);
        }
        File tmpLogs = File.createTempFile("nfi_" + updaterId + "_logs_", ".zip");
        tmpLogs.deleteOnExit();
        try {
            FileUtils.copyInputStreamToFile(input, tmpLogs);
            log.debug("NFO External Data Feeder logs stored: " + tmpLogs.getPath());
        } catch (Exception e) {
            log.warn(updaterId + " failed to save zip logs", e);
            FileUtils.deleteQuietly(tmpLogs);
            return;
        }
        // The zip is deleted if the task already had content or was removed while copying.
        // Otherwise it would be orphaned, since only consuming or removing a task deletes its
        // file.
        if (!t.setContent(tmpLogs) || !tasks.containsKey(tIdObj)) {
            FileUtils.deleteQuietly(tmpLogs);
        }
    }

    @Override
    public void removeTasks(List<TaskId> taskIdList) {
        for (TaskId taskId : taskIdList) {
            Task<?> t = tasks.remove(taskId);
            // deleteTask accepts null, so ids that are unknown or already collected are skipped.
            deleteTask(t);
        }
    }

    @SuppressWarnings("unchecked")
    private <E> Task<E> getTask(TaskId tId) {
        return (Task<E>) tasks.get(tId);
    }

    private void deleteTask(Task<?> t) {
        if (t == null) {
            return;
        }
        if (t.getContent() instanceof File) {
            FileUtils.deleteQuietly((File) t.getContent());
        }
    }

    private static class Task<E> {
        private final AtomicReference<E> content = new AtomicReference<>();

        private E getContent() {
            return content.get();
        }

        private boolean setContent(E content) {
            // Write-once: returns false and leaves the value unchanged when content is already
            // set.
            return this.content.compareAndSet(null, content);
        }
    }
}

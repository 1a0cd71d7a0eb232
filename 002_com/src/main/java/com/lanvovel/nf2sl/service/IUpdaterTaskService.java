/*
 * Declares a task service: callers get ids from createTask, register a typed listener on a list of
 * them with the number of responses expected, pass task and log responses in as they arrive, and
 * can remove the ids.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.TaskId;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;

public interface IUpdaterTaskService {

    @Required
    void setAppLogService(IApplicationLogService appLogService);

    @Required
    void setBroadcaster(IClientBroadcaster broadcaster);

    TaskId createTask();

    <E> void waitTasks(List<TaskId> tokens, IUpdaterTaskListener<E> callback, int expectedResponses);

    void onTaskResponse(UpdaterTaskResponse<?> response);

    void onLogResponse(String uid, Long lastPackOffset, InputStream in) throws IOException;

    void removeTasks(List<TaskId> tokens);
}

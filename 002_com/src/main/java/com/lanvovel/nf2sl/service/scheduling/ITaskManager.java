/*
 * Contract for running tasks on an injected Spring TaskScheduler: at once, after a delay with a
 * returned ScheduledFuture, or at a fixed rate, with cancellation by task instance.
 */
package com.lanvovel.nf2sl.service.scheduling;

import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.TaskScheduler;

/**
 * Task manager for scheduling various background NFC tasks.
 */
public interface ITaskManager {
    @Required void setScheduler(TaskScheduler scheduler);
    void scheduleAllTasks();
    void execute(Runnable task);
    ScheduledFuture<?> execute(Runnable task, long delay);
    void scheduleAtFixedRate(Runnable task, long period);
    boolean cancel(Runnable task);
}

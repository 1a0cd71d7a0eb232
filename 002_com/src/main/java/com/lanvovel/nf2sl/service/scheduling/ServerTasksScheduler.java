package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IServerListener;

import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

/**
 * {@link IServerListener} implementation for scheduling tasks
 * on server start and unscheduling them on stop.
 */
public class ServerTasksScheduler implements IServerListener {

	private ITaskManager taskManager;

	// Task to scheduling period
	private Map<ITask, Long> tasks;

	@Required
	public void setTaskManager(ITaskManager taskManager) {
		this.taskManager = taskManager;
	}

	@Required
	public void setTasks(Map<ITask, Long> tasks) {
		this.tasks = tasks;
	}
	
	@Override
	public synchronized void onServerStop() {
	    // Each task is cancelled before its own stop hook runs, so no new scheduled run starts
	    // after the hook.
	    tasks.forEach((t, i) -> {
	        taskManager.cancel(t);
	        t.onServerStop();
	    });
	}

	@Override
	public synchronized void onServerStart() {
        // The start hook runs before scheduling, so the first fixed-rate run finds the task
        // already started.
        tasks.forEach((t, i) -> {
            t.onServerStart();
            taskManager.scheduleAtFixedRate(t, i);
        });
	}

	/**
	 * Handled as a start. A task that is still scheduled is cancelled and rescheduled by the task
	 * manager.
	 */
	@Override
	public void onServerFound() {
		onServerStart();
	}

	@Override
	public void onServerNotFound() {
	    // Nothing to do
	}
	
}

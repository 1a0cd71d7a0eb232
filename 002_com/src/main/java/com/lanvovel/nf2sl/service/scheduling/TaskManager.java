/*
 * Schedules background work on one injected Spring TaskScheduler: scheduleAllTasks starts the
 * keep-alive task at a fixed delay, the license expiration task on a daily cron, and each entry of
 * the optional cron map. Fixed-rate tasks are remembered with their futures, so a later schedule
 * or cancel of the same task finds the earlier run. The scheduler and both tasks must be set
 * before scheduleAllTasks; only the cron map may stay null.
 */
package com.lanvovel.nf2sl.service.scheduling;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class TaskManager implements ITaskManager {
	private static final Log log = LogFactory.getLog(TaskManager.class);

	/**
	 * Spring cron with a leading seconds field: it fires every day at 00:05:30.
	 */
	private static final String LIC_EXP_CRON = "30 5 0 * * *";

	private TaskScheduler scheduler;
	private IKeepAliveTask keepAliveTask;
	private ILicenseExpirationTask licenseExpirationTask;
	private Map<Runnable, String> cronTaskMap;

	/**
	 * Holds only tasks started through scheduleAtFixedRate and is read and changed only under the
	 * instance lock of the synchronized methods.
	 */
	private final HashMap <Runnable, ScheduledFuture<?>> tasks = new HashMap<Runnable, ScheduledFuture<?>>();

	@Override
	public void setScheduler(TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	@Required
	public void setKeepAliveTask(IKeepAliveTask task) {
		this.keepAliveTask = task;
	}
	
	@Required
	public void setLicenseExpirationTask(ILicenseExpirationTask task) {
		this.licenseExpirationTask = task;
	}
	
	public void setCronTasks(Map<Runnable, String> cronTasks){
		this.cronTaskMap = cronTasks;
	}
	
	protected void scheduleKeepAliveTask(){
		scheduler.scheduleWithFixedDelay(keepAliveTask, keepAliveTask.getDelay());
	}
	
	protected void scheduleLicenseExpTask(){
		scheduler.schedule(licenseExpirationTask, 
				new CronTrigger(LIC_EXP_CRON));
	}
	
	protected void scheduleCronTasks(){
		if (cronTaskMap != null){
			for (Map.Entry<Runnable, String> entry : cronTaskMap.entrySet()){
				scheduler.schedule(entry.getKey(), 
						new CronTrigger(entry.getValue()));
			}
		}
	}
	
	@Override
	public void scheduleAllTasks(){
		scheduleKeepAliveTask();
		scheduleLicenseExpTask();
		scheduleCronTasks();
	}

	/**
	 * Requires the injected scheduler to also be an AsyncTaskExecutor; otherwise the cast throws
	 * ClassCastException.
	 */
	@Override
	public void execute(Runnable task) {
		((AsyncTaskExecutor)scheduler).execute(task);
	}
	
	@Override
	public ScheduledFuture<?> execute(Runnable task, long delaySec) {
		// Converts seconds to an absolute start time, e.g. delaySec 5 gives now plus 5000 ms; this
		// future is not kept in tasks.
		return scheduler.schedule(task, new Date(System.currentTimeMillis() + delaySec * 1000));
	}
	
	@Override
	public synchronized void scheduleAtFixedRate(Runnable task, long delay) {
		ScheduledFuture<?> taskScheduled = tasks.get(task);
		// A repeated schedule replaces the old run; if cancelling fails, the old run stays and no
		// second one is started.
		if (taskScheduled != null){
			log.error(getTaskName(task) + " is already scheduled!");
			if (!cancelTask(taskScheduled, task)){
				return;
			}
		}
		taskScheduled = scheduler.scheduleAtFixedRate(task, delay);
		tasks.put(task, taskScheduled);
		if (log.isDebugEnabled()){
			log.debug(getTaskName(task) + " scheduled");
		}
	}
	
	@Override
	public synchronized boolean cancel(Runnable task) {
		ScheduledFuture<?> taskScheduled = tasks.get(task);
		if (taskScheduled != null){
			return cancelTask(taskScheduled, task);
		}
		// An unknown task counts as cancelled, so callers can cancel without checking first.
		return true;
	}

	private boolean cancelTask(ScheduledFuture<?> taskScheduled, Runnable task) {
		// First tries a cancel that lets a running execution finish, then one that interrupts it;
		// only if both fail does the entry stay in tasks and false come back.
		if (!taskScheduled.cancel(false)){
			log.error(getTaskName(task) + " can't be cancelled!");
			if (!taskScheduled.cancel(true)) {
				log.error(getTaskName(task) + " can't be force cancelled");
				return false;
			}
		}
		tasks.remove(task);
		if (log.isDebugEnabled()){
			log.debug(getTaskName(task) + " cancelled");
		}
		return true;
	}

	private String getTaskName(Object task) {
		return task.getClass().getSimpleName();
	}
}

/*
 * Runs one flow measurement step per call and counts consecutive failures. A true update result
 * clears the count, and a statistics or lock-timeout exception raises it. setMeasurementService
 * must be called before run.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;
import com.lanvovel.nf2sl.service.exception.StatisticsException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The timer task that periodically executes flow measurement procedure. Allows
 * some failures before giving error.
 * 
 */
public class TimeFlowMeasurementTask implements ITimeFlowMeasurementTask {

	private static final Log log = LogFactory
			.getLog(TimeFlowMeasurementTask.class);

	private static final int FAILURES_TO_REPORT = 3;

	private IFlowMeasurementService measurementService;

	/**
	 * Volatile so that a reset made by another thread is seen by the next run.
	 */
	private volatile int failures;

	public void setMeasurementService(
			IFlowMeasurementService measurementService) {
		this.measurementService = measurementService;
	}

	public void resetFailures() {
		this.failures = 0;
	}

	public void run() {
		try {
			// A false result leaves the count as it is.
			if (measurementService.updateTimeUnit()) {
				failures = 0;
			}
		} catch (StatisticsException | LockTimeoutException e) {
			failures++;
			// Failures 1 and 2 log a warning, only the third logs an error, and later ones warn
			// again.
			if (failures == FAILURES_TO_REPORT) {
				log.error("Flow measurement failed " + failures
						+ " times in a row: " + e.getMessage());
			} else {
				log.warn("Flow measurement skipped: " + e.getMessage());
			}
		}
	}

}

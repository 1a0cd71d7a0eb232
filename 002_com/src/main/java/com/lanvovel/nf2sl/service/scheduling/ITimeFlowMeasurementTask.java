package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IFlowMeasurementService;

/**
 * The timer task that periodically executes flow measurement procedure. Allows
 * some failures before giving error.
 * 
 */
public interface ITimeFlowMeasurementTask extends Runnable {

	public void setMeasurementService(
			IFlowMeasurementService measurementService);

	/**
	 * Starts the consecutive failure count over, so an error needs a fresh run of failures.
	 */
	public void resetFailures();

}

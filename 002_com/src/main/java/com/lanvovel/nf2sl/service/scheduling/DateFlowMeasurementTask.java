/*
 * A Runnable whose every run calls updateDateUnit on the measurement service, which must first be
 * set through setMeasurementService.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IFlowMeasurementService;

public class DateFlowMeasurementTask implements IDateFlowMeasurementTask {

    private IFlowMeasurementService measurementService;

    @Override
    public void setMeasurementService(IFlowMeasurementService measurementService) {
        this.measurementService = measurementService;
    }

    @Override
    public void run() {
        measurementService.updateDateUnit();
    }
}

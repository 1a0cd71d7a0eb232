package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IFlowMeasurementService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Task that updates flow measurement statistics for <em>DATE</em> time unit.
 *
 */
public interface IDateFlowMeasurementTask extends Runnable {

    /**
     * Mandatory; the task has no other way to reach measurements.
     */
    @Required
    void setMeasurementService(IFlowMeasurementService measurementService);

}

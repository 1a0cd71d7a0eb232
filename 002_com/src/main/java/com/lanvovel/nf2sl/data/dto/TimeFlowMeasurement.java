/*
 * FlowMeasurement subtype with no members of its own; the three-argument constructor passes
 * timestamp and both counters to the superclass.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Date;

public class TimeFlowMeasurement extends FlowMeasurement {

    public TimeFlowMeasurement() {
    }

    public TimeFlowMeasurement(Date timestamp, long totalFlowRecords, long snmpBlocks) {
        super(timestamp, totalFlowRecords, snmpBlocks);
    }
}

/*
 * Periodic policy holding an interval together with the lower and upper bounds it must stay
 * within. In the policy visitor it dispatches to visitCronPolicy.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Periodic policy of a rule module; its interval is kept between the module's bounds.
 */
public class CronPolicyDto extends PolicyDto {

    private int interval;
    private int minInterval;
    private int maxInterval;

    @Override
    public <R, P> R accept(IPolicyVisitor<R, P> visitor, P data) {
        return visitor.visitCronPolicy(this, data);
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    public void setMaxInterval(int maxInterval) {
        this.maxInterval = maxInterval;
    }

    /**
     * Both bounds are inclusive. With min 10 and max 60, intervals 10 and 60 pass and 61 fails. If
     * min is greater than max, no interval passes. The setters do no checks, so this is the only
     * range test here.
     */
    public boolean isValidInterval() {
        return interval >= minInterval && interval <= maxInterval;
    }
}

/*
 * Checks that SamplingIntervalValidator reports module 10002 and judges an update against the
 * stored module. An update that has only an expiration passes against the stored interval. An
 * update that has only an interval fails against the stored expiration, with a fixed message.
 */
package com.lanvovel.nf2sl.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.exception.RuleModuleException;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Module 10002: the sampling expiration time must exceed the data collection interval; a module
 * update without parameters or cron policies is checked with the stored ones.
 */
class Validators013Test {

    private static PolicyModule module(Integer expiration, Integer interval) {
        PolicyModule pm = new PolicyModule();
        // A null argument leaves that part unset, which gives an update without custom parameters
        // or without cron policies.
        if (expiration != null) {
            CustomParameter p = new CustomParameter();
            p.setDescription("Sampling expiration");
            p.setValue(expiration.toString());
            // A blank parameter comes first, so the expiration is not the list's first entry.
            pm.setCustomParams(List.of(new CustomParameter(), p));
        }
        if (interval != null) {
            CronPolicyDto cron = new CronPolicyDto();
            cron.setName("Sampling");
            cron.setInterval(interval);
            pm.setCronPolicies(List.of(cron));
        }
        return pm;
    }

    @Test
    void rejectsExpirationNotAboveInterval() {
        IRuleModuleValidator v = new SamplingIntervalValidator();
        assertEquals(10002, v.getModuleId());
        PolicyModule stored = module(61, 60);
        // The new expiration 62 has no interval of its own, so it meets the stored 60; 62 > 60
        // passes.
        assertDoesNotThrow(() -> v.validate(stored, module(62, null)));
        // The new interval 61 meets the stored expiration 61. Since 61 is not greater than 61,
        // this throws.
        assertEquals("Sampling expiration parameter should be greater than Sampling data collection interval",
                assertThrows(RuleModuleException.class, () -> v.validate(stored, module(null, 61))).getMessage());
    }
}

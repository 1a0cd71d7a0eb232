/*
 * Holds one pair of policy-module and converter-module IDs, and bases equality and hashing on both
 * IDs, so equal pairs collapse to one entry in hash-based sets and maps.
 */
package com.lanvovel.nf2sl.data.dto;

import java.io.Serializable;

/**
 * Dependency of a policy module on a converter module.
 */
public class DependencyDto implements Serializable {

    private long policyModuleId;
    private long converterModuleId;

    public DependencyDto() {
    }

    public DependencyDto(long policyModuleId, long converterModuleId) {
        this.policyModuleId = policyModuleId;
        this.converterModuleId = converterModuleId;
    }

    public long getPolicyModuleId() {
        return policyModuleId;
    }

    public void setPolicyModuleId(long policyModuleId) {
        this.policyModuleId = policyModuleId;
    }

    public long getConverterModuleId() {
        return converterModuleId;
    }

    public void setConverterModuleId(long converterModuleId) {
        this.converterModuleId = converterModuleId;
    }

    /**
     * Instances are equal only when they are of exactly the same class and both IDs match, so a
     * subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DependencyDto that = (DependencyDto) o;

        if (converterModuleId != that.converterModuleId) return false;
        if (policyModuleId != that.policyModuleId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit ID to 32 bits by XORing its high and low halves, then combines them as
        // 31 * policy + converter over the same fields that equals compares.
        int result = (int) (policyModuleId ^ (policyModuleId >>> 32));
        result = 31 * result + (int) (converterModuleId ^ (converterModuleId >>> 32));
        return result;
    }
}

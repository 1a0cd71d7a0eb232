/*
 * Pairs a base type with optional limits. The limits are lower and upper bounds for numeric types,
 * or a regexp for strings. Each constructor sets one group and leaves the other null.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Type of a custom parameter: its base type with the bounds of a number or duration, or the
 * pattern of a string.
 */
public class ParameterTypeDto {

    private BaseType baseType;
    /**
     * Boxed so that null means no bound, since 0 would be a real limit.
     */
    private Long minValue;
    private Long maxValue;
    private String regexp;

    public ParameterTypeDto() {
    }

    /**
     * Leaves bounds and regexp null.
     */
    public ParameterTypeDto(BaseType baseType) {
        this.baseType = baseType;
    }

    public ParameterTypeDto(BaseType baseType, String regexp) {
        this.baseType = baseType;
        this.regexp = regexp;
    }

    public ParameterTypeDto(BaseType baseType, Long minValue, Long maxValue) {
        this.baseType = baseType;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public BaseType getBaseType() {
        return baseType;
    }

    public void setBaseType(BaseType baseType) {
        this.baseType = baseType;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" instead of throwing when baseType is unset.
        return String.valueOf(baseType);
    }
}

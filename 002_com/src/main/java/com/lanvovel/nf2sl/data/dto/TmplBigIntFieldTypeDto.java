/*
 * Field type whose bounds are held as BigInteger values, so they are not limited to the long range
 * used by TmplNumberFieldTypeDto. Accept dispatches to visitBigInteger.
 */
package com.lanvovel.nf2sl.data.dto;

import java.math.BigInteger;

public class TmplBigIntFieldTypeDto extends TmplFieldTypeDto {

    /**
     * Both bounds stay null until set.
     */
    private BigInteger minValue;
    private BigInteger maxValue;

    public BigInteger getMinValue() {
        return minValue;
    }

    public void setMinValue(BigInteger minValue) {
        this.minValue = minValue;
    }

    public BigInteger getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigInteger maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public <R, P> R accept(IFieldTypeVisitor<R, P> visitor, P data) {
        return visitor.visitBigInteger(this, data);
    }
}

package com.lanvovel.nf2sl.service.snmp.grammar;

public class DoubleLiteral implements IExpression {

    public final double value;

    public DoubleLiteral(double value) {
        this.value = value;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean isBooleanTyped() {
        return false;
    }

    @Override
    public String name() {
        return "double literal " + value;
    }
}

package com.lanvovel.nf2sl.service.snmp.grammar;

public class IntLiteral implements IExpression {

    public final long value;

    public IntLiteral(long value) {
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
        return "integer literal " + value;
    }
}

package com.lanvovel.nf2sl.service.snmp.grammar;

public class StringLiteral implements IExpression {

    public final String value;

    public StringLiteral(String value) {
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
        return "string literal '" + value + "'";
    }
}

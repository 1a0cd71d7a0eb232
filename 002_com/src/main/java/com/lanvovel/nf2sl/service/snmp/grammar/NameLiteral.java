package com.lanvovel.nf2sl.service.snmp.grammar;

public class NameLiteral implements IExpression {

    public final String name;

    public NameLiteral(String name) {
        this.name = name;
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
        return "OID name " + name;
    }
}

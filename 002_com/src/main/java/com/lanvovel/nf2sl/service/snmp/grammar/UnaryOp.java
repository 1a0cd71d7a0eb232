package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * "-" negates a number, "!" negates a boolean.
 */
public class UnaryOp implements IExpression {

    public final String op;
    public final IExpression operand;

    public UnaryOp(String op, IExpression operand) {
        this.op = op;
        this.operand = operand;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean isBooleanTyped() {
        return "!".equals(op);
    }

    @Override
    public String name() {
        return "unary operation " + op;
    }
}

package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * Comparison: "==", "!=", "<", "<=", ">", ">=".
 */
public class TestOp implements IExpression {

    public final String op;
    public final IExpression left;
    public final IExpression right;

    public TestOp(String op, IExpression left, IExpression right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean isBooleanTyped() {
        return true;
    }

    @Override
    public String name() {
        return "test operation " + op;
    }
}

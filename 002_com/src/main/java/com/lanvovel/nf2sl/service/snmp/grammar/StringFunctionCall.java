package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * A boolean string test written as a method call: {@code targetString.function(argument)}.
 */
public class StringFunctionCall implements IExpression {

    public final String function;
    public final IExpression targetString;
    public final IExpression argument;

    public StringFunctionCall(String function, IExpression targetString, IExpression argument) {
        this.function = function;
        this.targetString = targetString;
        this.argument = argument;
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
        return "string function " + function;
    }
}

package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * A node of a parsed SNMP rule expression.
 */
public interface IExpression {

    <T> T accept(IAstVisitor<T> visitor);

    /**
     * True for nodes whose value is a boolean: tests, logical operations, string functions and "!".
     */
    boolean isBooleanTyped();

    /**
     * A short description of the node for messages.
     */
    String name();
}

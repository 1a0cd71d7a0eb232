/*
 * Parses a rule expression string with the SNMP rule grammar and checks the resulting tree against
 * a set of allowed OID names. When any check fails, it throws an IllegalArgumentException that
 * lists every collected error.
 */
package com.lanvovel.nf2sl.service.validation.snmp;

import com.lanvovel.nf2sl.service.snmp.grammar.IExpression;
import com.lanvovel.nf2sl.service.snmp.grammar.SnmpRuleGrammar;

import java.util.List;
import java.util.Set;

public class SnmpValidator {

    public static void validate(String expression, Set<String> validOids) {
        SnmpRuleGrammar grammar = SnmpRuleGrammar.create();
        IExpression root = grammar.parse(expression);
        validate(root, validOids);
    }

    /**
     * A new visitor is built on every call because it remembers whether the root was already
     * checked and cannot be reused for another tree.
     */
    public static void validate(IExpression root, Set<String> validOids) {
        ValidationVisitor validator = new ValidationVisitor(validOids);

        // Traverse the AST to validate the structure and collect undefined variables
        root.accept(validator);

        // Collect errors
        List<String> errors = validator.getErrors();
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("The rule expression could not be validated due to the following errors: " + errors);
        }
    }

}

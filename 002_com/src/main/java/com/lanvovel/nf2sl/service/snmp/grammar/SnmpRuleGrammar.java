package com.lanvovel.nf2sl.service.snmp.grammar;

import java.util.List;

/**
 * Recursive-descent parser of the rule expression of an SNMP OID set. From lowest to highest
 * precedence: {@code ||}, {@code &&}, one comparison ({@code == != < <= > >=}), {@code + -},
 * {@code * / %}, prefix {@code ! -}, string function {@code target.contains(arg)} (also
 * {@code startsWith}, {@code endsWith}, {@code matches}), operands: integer, decimal, quoted
 * string ('...' or "..." with backslash escapes), OID name, parenthesized expression.
 * An instance parses one expression at a time; syntax errors throw IllegalArgumentException.
 */
public class SnmpRuleGrammar {

    private static final List<String> STRING_FUNCTIONS = List.of("contains", "startsWith", "endsWith", "matches");

    private String src;
    private int pos;

    private SnmpRuleGrammar() {
    }

    public static SnmpRuleGrammar create() {
        return new SnmpRuleGrammar();
    }

    public IExpression parse(String expression) {
        src = expression;
        pos = 0;
        IExpression root = or();
        skipWs();
        if (pos < src.length()) {
            throw error("an operator or end of expression");
        }
        return root;
    }

    private IExpression or() {
        IExpression e = and();
        while (accept("||") != null) {
            e = new LogicalOp("||", e, and());
        }
        return e;
    }

    private IExpression and() {
        IExpression e = test();
        while (accept("&&") != null) {
            e = new LogicalOp("&&", e, test());
        }
        return e;
    }

    private IExpression test() {
        IExpression e = additive();
        String op = accept("==", "!=", "<=", ">=", "<", ">");
        return op == null ? e : new TestOp(op, e, additive());
    }

    private IExpression additive() {
        IExpression e = multiplicative();
        for (String op; (op = accept("+", "-")) != null; ) {
            e = new BinaryOp(op, e, multiplicative());
        }
        return e;
    }

    private IExpression multiplicative() {
        IExpression e = unary();
        for (String op; (op = accept("*", "/", "%")) != null; ) {
            e = new BinaryOp(op, e, unary());
        }
        return e;
    }

    private IExpression unary() {
        String op = accept("!", "-");
        return op == null ? postfix() : new UnaryOp(op, unary());
    }

    private IExpression postfix() {
        IExpression e = primary();
        while (accept(".") != null) {
            skipWs();
            int start = pos;
            String function = identifier();
            if (!STRING_FUNCTIONS.contains(function)) {
                pos = start;
                throw error("a string function " + STRING_FUNCTIONS);
            }
            expect("(");
            IExpression argument = or();
            expect(")");
            e = new StringFunctionCall(function, e, argument);
        }
        return e;
    }

    private IExpression primary() {
        skipWs();
        char c = pos < src.length() ? src.charAt(pos) : 0;
        if (c == '(') {
            pos++;
            IExpression e = or();
            expect(")");
            return e;
        } else if (c == '"' || c == '\'') {
            return string(c);
        } else if (isDigit(c)) {
            return number();
        } else if (Character.isLetter(c) || c == '_') {
            return new NameLiteral(identifier());
        }
        throw error("an operand");
    }

    private IExpression string(char quote) {
        int start = pos++;
        StringBuilder value = new StringBuilder();
        while (pos < src.length() && src.charAt(pos) != quote) {
            char c = src.charAt(pos++);
            value.append(c == '\\' && pos < src.length() ? src.charAt(pos++) : c);
        }
        if (pos == src.length()) {
            pos = start;
            throw error("a string literal closed by " + quote);
        }
        pos++;
        return new StringLiteral(value.toString());
    }

    private IExpression number() {
        int start = pos;
        skipDigits();
        if (pos + 1 < src.length() && src.charAt(pos) == '.' && isDigit(src.charAt(pos + 1))) {
            pos++;
            skipDigits();
            return new DoubleLiteral(Double.parseDouble(src.substring(start, pos)));
        }
        try {
            return new IntLiteral(Long.parseLong(src.substring(start, pos)));
        } catch (NumberFormatException e) {
            pos = start;
            throw error("an integer within 64 bits");
        }
    }

    private String identifier() {
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) {
            pos++;
        }
        return src.substring(start, pos);
    }

    private void skipDigits() {
        while (pos < src.length() && isDigit(src.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private void skipWs() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /**
     * Consumes and returns the first of the given operators found next, or returns null.
     */
    private String accept(String... ops) {
        skipWs();
        for (String op : ops) {
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(String token) {
        if (accept(token) == null) {
            throw error("'" + token + "'");
        }
    }

    private IllegalArgumentException error(String expected) {
        String found = pos < src.length() ? "'" + src.charAt(pos) + "'" : "end of expression";
        return new IllegalArgumentException("The rule expression could not be parsed: expected " + expected
                + " at column " + (pos + 1) + ", found " + found);
    }
}

/*
 * Walks a parsed rule expression tree depth-first and records problems rather than stopping at the
 * first one. The first node visited is checked for a boolean type. Each name literal is looked up
 * in the allowed set, and "row_idx" is always accepted. String function calls must use a name or
 * string literal for both their target and their argument. Unknown names are kept in insertion
 * order without duplicates and become a single error message only when getErrors is called after
 * traversal.
 */
package com.lanvovel.nf2sl.service.validation.snmp;

import com.lanvovel.nf2sl.service.snmp.grammar.BinaryOp;
import com.lanvovel.nf2sl.service.snmp.grammar.DoubleLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.IAstVisitor;
import com.lanvovel.nf2sl.service.snmp.grammar.IExpression;
import com.lanvovel.nf2sl.service.snmp.grammar.IntLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.LogicalOp;
import com.lanvovel.nf2sl.service.snmp.grammar.NameLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.StringFunctionCall;
import com.lanvovel.nf2sl.service.snmp.grammar.StringLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.TestOp;
import com.lanvovel.nf2sl.service.snmp.grammar.UnaryOp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ValidationVisitor implements IAstVisitor<Void> {

    /**
     * A name that is accepted as a variable even when it is not in the allowed set.
     */
    private static final String ROW_INDEX = "row_idx";

    private final Set<String> validVariableNames;
    private final Set<String> undefinedVars;
    private final List<String> errors;
    /**
     * This flag is never reset, so an instance must serve one tree only; the root of a second tree
     * would not be checked.
     */
    private boolean isRootVisited = false;

    public ValidationVisitor(Set<String> validVariableNames) {
        this.validVariableNames = validVariableNames;
        this.undefinedVars = new LinkedHashSet<>();
        this.errors = new ArrayList<>();
    }

    public List<String> getErrors() {
        // Folds all unknown names into one message and then clears them, so a second call does not
        // add the same message again. For example, names x and y give one entry listing [x, y].
        if (!undefinedVars.isEmpty()) {
            errors.add("\"Undefined variable names (OIDs): " + undefinedVars + "\"");
            undefinedVars.clear();
        }
        return errors;
    }

    /**
     * Validates the root expression to ensure it results in a boolean type.
     *
     * @param root The root node of the AST.
     */
    public void validateRootExpression(IExpression root) {
        if (!root.isBooleanTyped()) {
            errors.add("\"Root expression must evaluate to a boolean type (e.g., a test, logical, or string function result). Found: " + root.name() + ".\"");
        }
    }

    @Override
    public Void visit(IntLiteral node) {
        checkRoot(node);
        return null;
    }

    @Override
    public Void visit(DoubleLiteral node) {
        checkRoot(node);
        return null;
    }

    @Override
    public Void visit(StringLiteral node) {
        checkRoot(node);
        return null;
    }

    @Override
    public Void visit(NameLiteral node) {
        checkRoot(node);
        // A name used several times is reported once because undefinedVars is a set, and the error
        // text is built later in getErrors.
        if (!validVariableNames.contains(node.name) && !ROW_INDEX.equals(node.name)) {
            undefinedVars.add(node.name);
        }
        return null;
    }

    @Override
    public Void visit(UnaryOp node) {
        checkRoot(node);
        return node.operand.accept(this);
    }

    @Override
    public Void visit(BinaryOp node) {
        checkRoot(node);
        node.left.accept(this);
        node.right.accept(this);
        return null;
    }

    @Override
    public Void visit(LogicalOp node) {
        checkRoot(node);
        node.left.accept(this);
        node.right.accept(this);
        return null;
    }

    @Override
    public Void visit(TestOp node) {
        checkRoot(node);
        node.left.accept(this);
        node.right.accept(this);
        return null;
    }

    @Override
    public Void visit(StringFunctionCall node) {
        checkRoot(node);
        // These shape checks only add errors, and the children are still visited below, so names
        // inside the target or argument are also checked against the allowed set.
        if (!(node.targetString instanceof NameLiteral) && !(node.targetString instanceof StringLiteral)) {
            errors.add("String function target expected to be an OID name or string literal. Found: " + node.targetString.getClass().getSimpleName());
        }
        if (!(node.argument instanceof NameLiteral) && !(node.argument instanceof StringLiteral)) {
            errors.add("String function argument expected to be an OID name or string literal. Found: " + node.argument.getClass().getSimpleName());
        }
        node.targetString.accept(this);
        node.argument.accept(this);
        return null;
    }

    private void checkRoot(IExpression node) {
        // Each visit method calls this before visiting its children, so the flag is already set
        // when any child runs.
        if (!isRootVisited) {
            // the first visited node is the root, so the root check runs only once
            validateRootExpression(node);
            isRootVisited = true; // Mark the root as visited to avoid rechecking later nodes
        }
    }
}

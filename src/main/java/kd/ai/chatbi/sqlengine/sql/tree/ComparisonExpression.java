/*
 * Immutable comparison node with an operator enum and two required operands. Equality is
 * structural, so a rewriter can tell a rebuilt comparison with equal parts from one that really
 * changed.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 比较表达式：left op right。
 */
public class ComparisonExpression extends Expression {

    public enum Operator {
        EQUAL("="), NOT_EQUAL("<>"), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"),
        /**
         * Each constant keeps its SQL spelling: NOT_EQUAL is written <>, and IS_DISTINCT_FROM is a
         * three-word phrase rather than a symbol.
         */
        GREATER_THAN_OR_EQUAL(">="), IS_DISTINCT_FROM("IS DISTINCT FROM");

        private final String value;

        Operator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Operator operator;
    private final Expression left;
    private final Expression right;

    public ComparisonExpression(Operator operator, Expression left, Expression right) {
        // Null parts are rejected here, which lets equals and hashCode use the fields directly.
        this.operator = Objects.requireNonNull(operator, "operator is null");
        this.left = Objects.requireNonNull(left, "left is null");
        this.right = Objects.requireNonNull(right, "right is null");
    }

    public Operator getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitComparisonExpression(this, context);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComparisonExpression)) {
            return false;
        }
        ComparisonExpression other = (ComparisonExpression) o;
        // c = '2024' built twice gives equal nodes. DateValueToKsqlExpressionRewriter uses this to
        // hand back the original node when its rewrite produced the same comparison.
        return operator == other.operator && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, left, right);
    }
}

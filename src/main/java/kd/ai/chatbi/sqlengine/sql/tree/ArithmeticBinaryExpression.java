/*
 * Immutable tree node for a binary arithmetic operation whose parts must all be present. Equality
 * is structural, so two separately built nodes for a + 1 compare equal and hash alike.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 二元算术表达式：left op right。
 */
public class ArithmeticBinaryExpression extends Expression {

    public enum Operator {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"), MODULUS("%");

        /**
         * The operator's SQL symbol, e.g. "%" for MODULUS.
         */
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

    public ArithmeticBinaryExpression(Operator operator, Expression left, Expression right) {
        // Null parts fail here with a named message, so equals and hashCode can use the fields
        // without null checks.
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
        return visitor.visitArithmeticBinary(this, context);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArithmeticBinaryExpression)) {
            return false;
        }
        ArithmeticBinaryExpression other = (ArithmeticBinaryExpression) o;
        // Operators are enum constants, so == is exact. Operand order counts, so a + b and b + a
        // are not equal.
        return operator == other.operator && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, left, right);
    }
}

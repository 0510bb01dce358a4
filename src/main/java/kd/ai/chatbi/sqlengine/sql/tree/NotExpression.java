/*
 * Immutable negation node wrapping one required operand, compared by that operand.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * NOT 表达式，也用于 x NOT IN (...)。
 */
public class NotExpression extends Expression {
    private final Expression value;

    public NotExpression(Expression value) {
        this.value = Objects.requireNonNull(value, "value is null");
    }

    public Expression getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitNotExpression(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotExpression && value.equals(((NotExpression) o).value);
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 and adding 1 keeps NOT x from hashing the same as x.
        return value.hashCode() * 31 + 1;
    }
}

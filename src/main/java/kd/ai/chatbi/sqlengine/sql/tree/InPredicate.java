/*
 * Immutable node for value IN list. Both sides are plain Expressions, so the right side is not
 * forced to be an InListExpression here, and both are required non-null.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * value IN (list)。
 */
public class InPredicate extends Expression {
    private final Expression value;
    private final Expression valueList;

    public InPredicate(Expression value, Expression valueList) {
        this.value = Objects.requireNonNull(value, "value is null");
        this.valueList = Objects.requireNonNull(valueList, "valueList is null");
    }

    public Expression getValue() {
        return value;
    }

    public Expression getValueList() {
        return valueList;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitInPredicate(this, context);
    }

    @Override
    public boolean equals(Object o) {
        // Order matters: swapping value and valueList gives a node that is not equal, since each
        // side is compared with its counterpart.
        return o instanceof InPredicate && value.equals(((InPredicate) o).value)
                && valueList.equals(((InPredicate) o).valueList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, valueList);
    }
}

/*
 * Immutable node for the parenthesised value list on the right of IN. It keeps the elements in
 * source order, and its equality and hash depend only on that list.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;

/**
 * IN 右侧的值列表。
 */
public class InListExpression extends Expression {
    private final List<Expression> values;

    public InListExpression(List<Expression> values) {
        // Unmodifiable copy; a null element throws NullPointerException.
        this.values = List.copyOf(values);
    }

    public List<Expression> getValues() {
        return values;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitInListExpression(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InListExpression && values.equals(((InListExpression) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}

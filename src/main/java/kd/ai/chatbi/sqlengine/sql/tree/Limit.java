/*
 * Immutable LIMIT clause node that carries its row count as a LongLiteral. getRowCountLong unwraps
 * the literal's long value, and equality delegates to the literal.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * LIMIT 子句。
 */
public class Limit extends Node {
    private final LongLiteral rowCount;

    public Limit(LongLiteral rowCount) {
        // A null row count is rejected here, so getRowCountLong never dereferences null.
        this.rowCount = Objects.requireNonNull(rowCount, "rowCount is null");
    }

    public long getRowCountLong() {
        return rowCount.getValue();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLimit(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Limit && rowCount.equals(((Limit) o).rowCount);
    }

    @Override
    public int hashCode() {
        return rowCount.hashCode();
    }
}

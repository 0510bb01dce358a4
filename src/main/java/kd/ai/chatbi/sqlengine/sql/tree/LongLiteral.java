/*
 * Immutable integer constant, parsed once from its text and compared by its numeric value.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 整数常量。
 */
public class LongLiteral extends Expression {
    private final long value;

    public LongLiteral(String value) {
        // Long.parseLong throws NumberFormatException for non-numeric or out-of-range text such as
        // "9223372036854775808". The texts "007" and "7" give equal literals.
        this.value = Long.parseLong(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLongLiteral(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongLiteral && value == ((LongLiteral) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}

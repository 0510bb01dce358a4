/*
 * Immutable identifier node that keeps its text exactly as written, together with whether it was
 * delimited. Visitors reach it through visitIdentifier.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 标识符（列名、别名）。delimited 表示原文用双引号括起。
 */
public class Identifier extends Expression {
    private final String value;
    private final boolean delimited;

    public Identifier(String value) {
        this(value, false);
    }

    public Identifier(String value, boolean delimited) {
        this.value = Objects.requireNonNull(value, "value is null");
        this.delimited = delimited;
    }

    public String getValue() {
        return value;
    }

    public boolean isDelimited() {
        return delimited;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitIdentifier(this, context);
    }

    @Override
    public boolean equals(Object o) {
        // Both the text and the delimited flag must match, so "a" and a delimited "a" are
        // different identifiers.
        return o instanceof Identifier && value.equals(((Identifier) o).value)
                && delimited == ((Identifier) o).delimited;
    }

    @Override
    public int hashCode() {
        // Only value is hashed, so "a" and a delimited "a" share a hash without being equal, which
        // the equals/hashCode contract allows.
        return value.hashCode();
    }
}

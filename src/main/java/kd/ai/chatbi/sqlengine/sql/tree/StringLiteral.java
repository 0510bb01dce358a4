/*
 * Immutable string constant, compared and hashed by its text, case-sensitively.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 字符串常量，value 为不含引号的原文。
 */
public class StringLiteral extends Expression {
    private final String value;

    public StringLiteral(String value) {
        // value is never null. An empty string is allowed, and equality and hash depend only on
        // this text.
        this.value = Objects.requireNonNull(value, "value is null");
    }

    public String getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitStringLiteral(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringLiteral && value.equals(((StringLiteral) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

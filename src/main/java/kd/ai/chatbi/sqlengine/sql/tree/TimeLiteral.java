/*
 * Immutable date or time constant kept as raw text without parsing, so nothing here checks its
 * format. Equality is by exact text, so "2024-03-05" and "2024-3-5" are different literals.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 日期/时间常量，value 为原文（如 2024-03-05），输出为带引号的字符串。
 */
public class TimeLiteral extends Expression {
    private final String value;

    public TimeLiteral(String value) {
        this.value = Objects.requireNonNull(value, "value is null");
    }

    public String getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitTimeLiteral(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeLiteral && value.equals(((TimeLiteral) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

/*
 * Decimal constant that keeps its source text. Equality is therefore textual, so 1.0 and 1.00 are
 * different literals with different hashes.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 小数常量，保留原文。
 */
public class DecimalLiteral extends Expression {
    private final String value;

    public DecimalLiteral(String value) {
        // Null text fails here, so equals and hashCode never see a null value.
        this.value = Objects.requireNonNull(value, "value is null");
    }

    public String getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitDecimalLiteral(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DecimalLiteral && value.equals(((DecimalLiteral) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

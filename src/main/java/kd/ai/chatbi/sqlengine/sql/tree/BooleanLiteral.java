/*
 * Boolean constant node whose equality and hash depend only on the parsed value, not on the text
 * it was built from.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 布尔常量，输出为 true / false。
 */
public class BooleanLiteral extends Expression {
    /**
     * Shared true instance. equals compares values, so new BooleanLiteral("TRUE") equals it.
     */
    public static final BooleanLiteral TRUE_LITERAL = new BooleanLiteral("true");

    private final boolean value;

    public BooleanLiteral(String value) {
        // Any other text, e.g. "yes" or "1", becomes false, and a null string throws.
        this.value = value.equalsIgnoreCase("true");
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitBooleanLiteral(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BooleanLiteral && value == ((BooleanLiteral) o).value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }
}

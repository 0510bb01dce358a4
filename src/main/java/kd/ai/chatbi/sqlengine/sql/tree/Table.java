/*
 * Immutable FROM relation naming one table through a QualifiedName. Equality and hash delegate to
 * the name, so two Table nodes with the same name string are interchangeable as map keys.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * FROM 中的表名。
 */
public class Table extends Relation {
    private final QualifiedName name;

    public Table(QualifiedName name) {
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public QualifiedName getName() {
        return name;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitTable(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && name.equals(((Table) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}

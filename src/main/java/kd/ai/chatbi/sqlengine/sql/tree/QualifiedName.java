/*
 * Value object for a function or table name. It is not a Node and has no accept, so visitors never
 * walk into it. Instances come only from of, and equality is an exact, case-sensitive string
 * comparison.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 函数名或表名，toString() 为原名。
 */
public class QualifiedName {
    private final String name;

    private QualifiedName(String name) {
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public static QualifiedName of(String name) {
        return new QualifiedName(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedName && name.equals(((QualifiedName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Mutable bean carrying a column's name, Type and alias. Nothing is validated, and each field
 * stays null until its setter is called.
 */
package kd.ai.chatbi.sqlengine.sql.metadata;

import kd.ai.chatbi.sqlengine.sql.common.types.Type;

/**
 * 列的元数据：名称、类型与别名
 */
public class ColumnHandle {
    private String name;
    private Type type;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

/*
 * Mutable holder for one table name, which is null until setName is called.
 */
package kd.ai.chatbi.sqlengine.sql.metadata;

/**
 * 表的元数据：表名
 */
public class TableHandle {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

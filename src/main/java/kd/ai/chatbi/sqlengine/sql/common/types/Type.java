package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * Type 接口定义了 SQL 数据类型的通用行为。
 * 它提供了获取类型名称的方法。
 */
public interface Type {
    /**
     * 获取数据类型的名称。
     *
     * @return 数据类型的名称，例如 "STRING", "INTEGER", "LONG"
     */
    String getName();
}

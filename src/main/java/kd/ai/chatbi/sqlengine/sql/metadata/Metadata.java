/*
 * Lookup contract for table handles and column lists by table name, the function and type
 * managers, and a default table name. Table handles are returned as an Optional.
 */
package kd.ai.chatbi.sqlengine.sql.metadata;

import java.util.List;
import java.util.Optional;

/**
 * 元数据接口：表、列、函数与类型的查找入口
 */
public interface Metadata {

    List<ColumnHandle> getColumnList(String tableName);

    Optional<TableHandle> getTableHandle(String tableName);

    FunctionResolution getFunctionResolution();

    FunctionManager getFunctionManager();

    TypeManager getTypeManager();

    String getDefaultTableName();
}

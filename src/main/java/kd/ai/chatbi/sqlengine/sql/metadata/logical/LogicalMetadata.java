/*
 * Answers the SQL engine's metadata queries from a data model's logical tables, which the
 * constructor indexes by lower-cased name so that lookups ignore case. Every table name first
 * passes through getRealTableName, which maps null or "default" to the configured default table. A
 * column lookup turns each logical column into a handle carrying its name, alias and resolved
 * type, and throws on an unknown table. A table lookup returns an empty Optional instead. Function
 * and type managers are built fresh on every call.
 */
package kd.ai.chatbi.sqlengine.sql.metadata.logical;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.common.types.TypeResolver;
import kd.ai.chatbi.sqlengine.sql.metadata.ColumnHandle;
import kd.ai.chatbi.sqlengine.sql.metadata.FunctionManager;
import kd.ai.chatbi.sqlengine.sql.metadata.FunctionResolution;
import kd.ai.chatbi.sqlengine.sql.metadata.Metadata;
import kd.ai.chatbi.sqlengine.sql.metadata.TableHandle;
import kd.ai.chatbi.sqlengine.sql.metadata.TypeManager;

public class LogicalMetadata implements Metadata {


    private final DataModel dataModel;

    private final String defaultTableName;

    /**
     * Keys are lower-cased names, so if two tables differ only in case, the one later in the
     * model's list replaces the earlier.
     */
    private final Map<String, LogicalTable> logicalTables = new HashMap<>();

    public LogicalMetadata(DataModel dataModel, String defaultTableName) {
        this.dataModel = dataModel;
        this.defaultTableName = defaultTableName;
        this.dataModel.getLogicalTables().stream()
                .forEach(l -> {
                    logicalTables.put(l.getName().toLowerCase(), l);
                });
    }

    @Override
    public List<ColumnHandle> getColumnList(String  tableName) {
        // The name is resolved before lower-casing, so null becomes the default table name, while
        // "Sales" stays as it is and is then looked up as "sales".
        tableName = getRealTableName(tableName);
        LogicalTable logicalTable = logicalTables.get(tableName.toLowerCase());
        if (logicalTable == null) {
            throw new SqlEngineException("logical table " + tableName + " not found");
        }
        return logicalTable.getColumns().stream()
                .map(logicalColumn -> toColumnHandle(logicalColumn))
                .collect(Collectors.toList());
    }

    private ColumnHandle toColumnHandle(LogicalColumn logicalColumn) {
        ColumnHandle columnHandle = new ColumnHandle();
        columnHandle.setName(logicalColumn.getName());
        // The model's declared type is converted into an engine type by TypeResolver.
        columnHandle.setType(TypeResolver.getType(logicalColumn.getType()));
        columnHandle.setAlias(logicalColumn.getAlias());
        return columnHandle;
    }

    @Override
    public Optional<TableHandle> getTableHandle(String tableName) {

        tableName = getRealTableName(tableName);
        LogicalTable logicalTable = logicalTables.get(tableName.toLowerCase());
        if (logicalTable == null) {
            // Unlike getColumnList, an unknown table is reported as an empty result rather than an
            // exception, leaving the caller to decide.
            return Optional.empty();
        }

        return Optional.of(toTableHandle(logicalTable));
    }

    private TableHandle toTableHandle(LogicalTable logicalTable) {
        TableHandle tableHandle = new TableHandle();
        tableHandle.setName(logicalTable.getName());
        return tableHandle;
    }

    @Override
    public FunctionResolution getFunctionResolution() {
        // Each resolution wraps a newly built FunctionManager, so no manager is shared between
        // calls.
        return new FunctionResolution(getFunctionManager());
    }

    @Override
    public FunctionManager getFunctionManager() {
        return new FunctionManager();
    }

    @Override
    public TypeManager getTypeManager() {
        return new TypeManager();
    }

    private String getRealTableName(String tableName) {
        // The match on "default" is exact and case-sensitive, so "DEFAULT" is treated as a real
        // table name.
        if (tableName == null || tableName.equals("default")) {
            return defaultTableName;
        }

        return  tableName;
    }

    @Override
    public String getDefaultTableName() {
        return this.defaultTableName;
    }
}

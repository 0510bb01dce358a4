/*
 * Static helpers over a DataModel: marshalling it back to XML, finding tables and columns by name,
 * classifying logical columns as dimensions, measures or the date column, and choosing aggregate
 * function names for the SQL engine. Several lookups first redirect a calculated column to the
 * logical column named by its first calculation argument, then use that column's physical
 * mappings. Name matching differs between helpers: table lookups here ignore case, while column
 * lookups and DataModel's own table lookup are exact.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;

public class DataModelUtils {


    /**
     * Writes indented XML to the file, creating a fresh JAXB context on each call.
     */
    public static void marshal(DataModel dataModel, File outputFile) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(DataModel.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        jaxbMarshaller.marshal(dataModel, outputFile);
    }

    public static String marshalToString(DataModel dataModel) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(DataModel.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        StringWriter sw = new StringWriter();
        jaxbMarshaller.marshal(dataModel, sw);

        return sw.toString(); // This will be the XML string
    }

    /**
     * Case-insensitive linear scan that returns the first match or null; unlike
     * DataModel.getPhysicalTable, it builds no cache.
     */
    public static PhysicalTable getPhysicalTable(DataModel dataModel, String tableName) {
        return dataModel.getPhysicalTables().stream()
                .filter(physicalTable -> physicalTable.getName().equalsIgnoreCase(tableName))
                .findFirst()
                .orElse(null);
    }

    /**
     * A calculated column is resolved one level to the column it references; the check then passes
     * if any mapping names the given physical table, ignoring case.
     */
    public static boolean checkLogicColumnHasPhysicTable(DataModel dataModel, LogicalTable logicalTable, LogicalColumn column,
            PhysicalTable physicalTable) {
        if (column.isCalculatedFunctionColumn()) {
            column = getRefLogicalColumn(dataModel, logicalTable, column);
        }
        return column.getMappings().stream().anyMatch(
                mapping -> mapping.getPhysicalTable().equalsIgnoreCase(physicalTable.getName()));
    }

    /**
     * 获取计算列所引用的逻辑列（计算表达式的第一个参数）
     *
     * @param dataModel
     * @param logicalTable
     * @param column
     * @return
     */
    public static LogicalColumn getRefLogicalColumn(DataModel dataModel, LogicalTable logicalTable, LogicalColumn column) {
        // Precondition: the column must be calculated, otherwise SqlEngineException is thrown, so
        // callers test isCalculatedFunctionColumn first.
        if (!column.isCalculatedFunctionColumn()) {
            throw new SqlEngineException("only calculated columns are allowed");
        }
        Calculate calculate = column.getCalculate().get();
        return getLogicalColumnOfCalculatedColumn(dataModel, logicalTable, calculate);
    }

    public static LogicalColumn getLogicalColumnOfCalculatedColumn(DataModel dataModel, LogicalTable logicalTable, Calculate calculate) {
        // Only the first argument is used, with surrounding whitespace trimmed; for arguments '
        // amount ' and 'date', the referenced column is amount.
        String columnName = calculate.arguments.get(0).trim();
        return logicalTable.getColumn(columnName);
    }

    /**
     * 因为有计算列存在，需要通过计算列找到其对应物理表
     *
     * @param dataModel
     * @param logicalTable
     * @param column
     * @return
     */
    public static List<PhysicalTable> getPhysicalTables(DataModel dataModel, LogicalTable logicalTable, LogicalColumn column) {
        if (column.isCalculatedFunctionColumn()) {
            column = getRefLogicalColumn(dataModel, logicalTable, column);
        }
        // Maps each mapping's table name through the case-insensitive lookup and drops names with
        // no matching physical table, so the result can be shorter than the mapping list, or
        // empty.
        return column.getMappings().stream().map(ColumnMapping::getPhysicalTable)
                .map(physicalTableName -> getPhysicalTable(dataModel, physicalTableName))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static LogicalTable getLogicalTable(DataModel dataModel, String tableName) {
        return dataModel.getLogicalTables().stream()
                .filter(logicalTable -> logicalTable.getName().equalsIgnoreCase(tableName))
                .findFirst()
                .orElse(null);
    }

    public static List<ColumnMapping> getColumnMapping(
            DataModel dataModel,
            LogicalTable logicalTable,
            LogicalColumn column, boolean drillWhenCalculated) {
        // With drillWhenCalculated false, a calculated column yields an empty list; with true, it
        // yields the referenced column's mappings.
        if (column.isCalculatedFunctionColumn()) {
            if (!drillWhenCalculated) {
                return Collections.emptyList();
            }
            column = getRefLogicalColumn(dataModel, logicalTable, column);
        }
        return column.getMappings();
    }

    public static LogicalTable getDefaultLogicalTable(DataModel dataModel) {
        // Exactly one logical table is supported: zero tables and two or more tables both throw
        // SqlEngineException.
        int size = dataModel.getLogicalTables().size();
        if (size == 1) {
            return dataModel.getLogicalTables().get(0);
        }
        throw new SqlEngineException("Only one logical table can be defined now.");
    }

    public static Optional<LogicalColumn> findLogicalColumn(LogicalTable logicalTable, String logicalColumnName) {
        // Exact-case name match that returns an empty Optional when the column is absent.
        return logicalTable.getColumns().stream()
                .filter(lc -> lc.getName().equals(logicalColumnName))
                .findFirst();
    }

    /**
     * 获取所有维度列
     */
    public static List<LogicalColumn> getDimensionColumns(LogicalTable logicalTable) {
        return logicalTable.getColumns().stream()
                .filter(lc -> lc.getKind() == ColumnKind.DIMENSION)
                .collect(Collectors.toList());
    }

    /**
     * 获取额外指定时间列，如果未存在则返回第一个<br>
     * Type==Date的列
     */
    public static LogicalColumn getDateColumn(LogicalTable logicalTable) {
        // A column flagged as default date takes priority; failing that, the first column whose
        // type is exactly DATE is used, and null is returned when neither exists.
        Optional<LogicalColumn> foundOption =
            logicalTable.getColumns().stream().filter(logicalColumn -> logicalColumn.isDefaultDate()).findFirst();
        if (!foundOption.isPresent()) {
            foundOption =
                logicalTable.getColumns().stream().filter(logicalColumn -> logicalColumn.getType().equals("DATE")).findFirst();
        }
        return foundOption.orElse(null);
    }

    /**
     * 获取所有度量列
     */
    public static List<LogicalColumn> getMeasureColumns(LogicalTable logicalTable) {
        return logicalTable.getColumns().stream()
                .filter(lc -> lc.getKind() == ColumnKind.MEASURE)
                .collect(Collectors.toList());
    }

    public static List<ColumnMapping> getPhysicalMappingsForLogicalColumn(LogicalColumn logicalColumn) {
        // Unlike getColumnMapping, this never follows a calculated column and returns an empty
        // list for it instead.
        if (logicalColumn.isCalculatedFunctionColumn()) {
            return Collections.emptyList();
        }
        return logicalColumn.getMappings();
    }

    public static PhysicalColumn getMappingPhysicalColumnForLogicalColumn(DataModel dataModel, LogicalColumn logicalColumn, PhysicalTable physicalTable) {
        // Calculated columns return null here. Otherwise the first mapping to this exact table
        // name is found and its column name is looked up among the table's columns, with null
        // returned when either step misses.
        if (logicalColumn.isCalculatedFunctionColumn()) {
            //fixme 处理逻辑缺失
            return null;
        }
        ColumnMapping found = logicalColumn.getMappings().stream()
                .filter(mapping -> mapping.getPhysicalTable().equals(physicalTable.getName()))
                .findFirst()
                .orElse(null);
        if (found == null) {
            return null;
        }
        return physicalTable.getColumns().stream()
                .filter(physicalColumn -> physicalColumn.getName().equals(found.getPhysicalColumnName()))
                .findFirst()
                .orElse(null);
    }

    public static PhysicalColumn getPhysicalColumn(DataModel dataModel, String physicalTableName, String physicalColumnName) {
            // Goes through DataModel's cached exact-case lookup and returns null when the table is
            // unknown.
            PhysicalTable physicalTable = dataModel.getPhysicalTable(physicalTableName);
            return physicalTable == null ? null : physicalTable.getColumn(physicalColumnName);
    }

    public static List<String> getAllLogicalTableNames(DataModel dataModel) {
        return dataModel.getLogicalTables().stream()
                .map(LogicalTable::getName)
                .collect(Collectors.toList());
    }


    public static List<String> getAllPhysicalTableNames(DataModel dataModel) {
        return dataModel.getPhysicalTables().stream()
                .map(PhysicalTable::getName)
                .collect(Collectors.toList());
    }


    /**
     * Every logical column the expression references must resolve to the same aggregate name, else
     * SqlEngineException is thrown. The expression must reference at least one column, since the
     * first is read unconditionally. With columns a and b both giving SUM, the result is SUM.
     */
    public static String getMeasureColumnAggFunction(LogicalTable logicalTable, Expression expression) {
        //fixme count distinct的处理
        // 如果MEASURE对应的Logical Column不指定聚合方式，则默认取SUM
        List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expression);
        String aggFunction = getMeasureColumnAggFunction(logicalColumns.get(0));
        for(int i=1; i<logicalColumns.size(); i++){
            String another = getMeasureColumnAggFunction(logicalColumns.get(i));
            if (!aggFunction.equals(another)){
                throw new SqlEngineException(String.format("Can't decide the agg function for %s.", expression));
            }
        }
        return aggFunction;
    }

    /**
     * Returns SUM for every column, so the consistency check above always agrees.
     */
    private static String getMeasureColumnAggFunction(LogicalColumn logicalColumn) {
        //fixme 这里需要根据具体LogicalMeasureColumn的定义获取，无定义的话默认取SUM
        return "SUM";
    }

    public static String getDateColumnAggFunction(QueryAggLevel queryAggLevel) {
        // Prefixes the level's constant name, so a level named MONTH would give DATE_MONTH.
        return "DATE_" + queryAggLevel.name();
    }


}

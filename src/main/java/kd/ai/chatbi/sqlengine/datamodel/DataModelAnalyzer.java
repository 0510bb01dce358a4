/*
 * Prints a readable report of a parsed data model to standard output, walking every physical table
 * with its columns and then every logical table with its columns. For each mapped logical column
 * it resolves each mapping through DataModel's cached physical-table lookup and confirms the named
 * physical column exists. It then compares the logical and physical types, sending warnings and
 * errors to standard error instead of throwing. Calculated columns are reported with their
 * expression, and their mappings are not checked.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.util.Optional;

public class DataModelAnalyzer {

    private final DataModel dataModel;

    public DataModelAnalyzer(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Only reports: it changes nothing in the model and returns nothing, so problems show up only
     * in the console output.
     */
    public void analyze() {
        System.out.println("开始数据模型分析 (新格式)...");

        System.out.println("\n--- 物理表 ---");
        for (PhysicalTable pt : dataModel.getPhysicalTables()) {
            System.out.println("物理表: " + pt.getName() + " (" + pt.getDescription() + ")");
            // Optional sections such as the aggregation source and the filters are printed only
            // when present and non-empty.
            if (pt.getAggOf() != null && !pt.getAggOf().isEmpty()) {
                System.out.println("  聚合于 (aggof): " + pt.getAggOf());
            }
            if (pt.getFeatures() != null) {
                System.out.println("  粒度: " + pt.getFeatures().getGranularity());
            }
            if (pt.getFilters() != null && !pt.getFilters().isEmpty()) {
                System.out.println("  过滤器: " + pt.getFilters());
            }
            for (PhysicalColumn pc : pt.getColumns()) {
                System.out.println("    列: " + pc.getName() + " (" + pc.getType() + ")");
            }
        }

        System.out.println("\n--- 逻辑表 ---");
        for (LogicalTable lt : dataModel.getLogicalTables()) {
            System.out.println("逻辑表: " + lt.getName() + " (" + lt.getDescription() + ")");
            System.out.println("  --- 列 ---");
            for (LogicalColumn lc : lt.getColumns()) {
                System.out.println("    逻辑列: " + lc.getName() + " (别名: " + lc.getAlias() + ", 类型: " + lc.getType() + ", 种类: " + lc.getKind() + ")");
                // A column with a calculation is treated as calculated even if it also lists
                // mappings, and those mappings are then skipped.
                if (lc.getCalculate().isPresent()) {
                    System.out.println("      类型: 计算列");
                    System.out.println("      表达式: " + lc.getCalculate());
                } else {
                    System.out.println("      类型: 映射列");
                    if (!lc.getMappings().isEmpty()) {
                        for (ColumnMapping cm : lc.getMappings()) {
                            // Check if physical table/column exists
                            PhysicalTable mappedPhysicalTable = dataModel.getPhysicalTable(cm.getPhysicalTable());
                            // The table name lookup is exact-case here, unlike
                            // DataModelUtils.getPhysicalTable, so a table named Sales does not
                            // satisfy a mapping to sales.
                            if (mappedPhysicalTable != null) {
                                // Physical columns are matched by exact name in a linear scan, and
                                // the first match is used.
                                Optional<PhysicalColumn> mappedPhysicalColumn = mappedPhysicalTable.getColumns().stream()
                                        .filter(pc -> pc.getName().equals(cm.getPhysicalColumnName()))
                                        .findFirst();
                                if (mappedPhysicalColumn.isPresent()) {
                                    System.out.println("      映射到: " + cm.getPhysicalTable() + "." + cm.getPhysicalColumnName() + " (存在)");
                                    // Check type consistency
                                    if (!lc.getType().equals(mappedPhysicalColumn.get().getType())) {
                                        // Type strings are compared exactly, so DATE against date
                                        // is reported as a mismatch.
                                        System.err.println("        警告: " + lc.getName() + " 类型不匹配: 逻辑类型 (" + lc.getType() + ") vs 物理类型 (" + mappedPhysicalColumn.get().getType() + ")");
                                    }
                                } else {
                                    System.err.println("      错误: 映射的物理列 " + cm.getPhysicalTable() + "." + cm.getPhysicalColumnName() + " 未找到!");
                                }
                            } else {
                                System.err.println("      错误: 映射的物理表 " + cm.getPhysicalTable() + " 未找到!");
                            }
                        }
                    } else {
                        System.err.println("      警告: 映射列 " + lc.getName() + " 没有定义任何映射!");
                    }
                }
            }
        }

        System.out.println("\n数据模型分析完成。");
    }
}

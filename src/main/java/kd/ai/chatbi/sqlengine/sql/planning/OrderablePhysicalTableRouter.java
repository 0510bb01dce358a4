/*
 * Decides which physical tables serve a query against one logical table. A table qualifies if it
 * holds every dimension, or at least every dimension outside the select list, in which case the
 * missing ones are recorded. Each non-calculated measure is then grouped under the qualifying
 * tables that map it with the lowest order. Tables are chosen greedily, largest measure group
 * first, until every measure is placed. process() must run before the query methods, since they
 * only read the maps it fills.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;

class OrderablePhysicalTableRouter implements PhysicalTableRouter {
    private final DataModel dataModel;
    private final LogicalTable logicalTable;
    private final List<LogicalColumn> allDimensionColumnList;
    private final List<LogicalColumn> allDimensionColumnListWithoutSelect;
    private final List<LogicalColumn> allMeasureColumnList;
    /**
     * Filled at the end of process(): maps each placed measure to its chosen table.
     */
    private Map<LogicalColumn, PhysicalTable> logicalColumnPhysicalTableMap = new HashMap<>(8);
    /**
     * Chosen tables and the measures assigned to each; its keys form the returned table set.
     */
    private Map<PhysicalTable, List<LogicalColumn>> decidedPhysicalTableMap = new HashMap<>(8);
    /**
     * Only tables kept despite lacking some dimensions appear here, mapped to the dimensions they
     * lack.
     */
    private Map<PhysicalTable, List<LogicalColumn>> missDimensionInSelectMap = new HashMap<>();

    OrderablePhysicalTableRouter(DataModel dataModel, LogicalTable logicalTable, List<LogicalColumn> allDimensionColumnList, List<LogicalColumn> allDimensionColumnListWithoutSelect, List<LogicalColumn> allMeasureColumnList) {
        this.dataModel = dataModel;
        this.logicalTable = logicalTable;
        this.allDimensionColumnList = allDimensionColumnList;
        this.allDimensionColumnListWithoutSelect = allDimensionColumnListWithoutSelect;
        this.allMeasureColumnList = allMeasureColumnList;
    }

    @Override
    public void process() {
        // 按物理表对维度列分组
        Map<PhysicalTable, List<LogicalColumn>> physicalTableGroupForDimensionMap = new HashMap<>();
        for (LogicalColumn logicalColumn : allDimensionColumnList) {
            // A dimension mapped to several tables is listed under each of them.
            List<PhysicalTable> physicalTableList = DataModelUtils.getPhysicalTables(dataModel, logicalTable, logicalColumn);
            for (var physicalTable : physicalTableList) {
                physicalTableGroupForDimensionMap.putIfAbsent(physicalTable, new ArrayList<>());
                physicalTableGroupForDimensionMap.get(physicalTable).add(logicalColumn);
            }
        }
        // With no dimensions every table holds all of them, so every table is a candidate.
        if (allDimensionColumnList.isEmpty()) {
            dataModel.getPhysicalTables().forEach(physicalTable -> physicalTableGroupForDimensionMap.put(physicalTable, new ArrayList<>()));
        }
        // Removals are collected first so the map is not changed while its entry set is being
        // iterated.
        List<PhysicalTable> toRemove=new ArrayList<>();
        for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : physicalTableGroupForDimensionMap.entrySet()) {
            PhysicalTable physicalTable = entry.getKey();
            List<LogicalColumn> physicalColumnList = entry.getValue();
            // With dimensions [region, month, product] and non-select dimensions [region], a table
            // holding [region, month] is kept with [product] missing, while a table holding only
            // [month] is dropped.
            if (physicalColumnList.size() != allDimensionColumnList.size()) {
                if (!physicalColumnList.containsAll(allDimensionColumnListWithoutSelect)) {
                    toRemove.add(entry.getKey());
                } else {
                    // 当前物理表缺少的维度放到 missDimensionInSelectMap 中。
                    List<LogicalColumn> missDimensionInSelect = allDimensionColumnList.stream().filter(dimensionColumn -> !physicalColumnList.contains(dimensionColumn)).collect(Collectors.toList());
                    missDimensionInSelectMap.putIfAbsent(physicalTable, missDimensionInSelect);
                }
            }
        }
        for (PhysicalTable physicalTable : toRemove) {
            physicalTableGroupForDimensionMap.remove(physicalTable);
        }
        if (physicalTableGroupForDimensionMap.isEmpty()) {
            throw new SqlEngineException("Dimension not in the same physical table");
        }
        // 度量可以跨多个物理表，只考虑包含维度的物理表
        Map<PhysicalTable, List<LogicalColumn>> physicalTableGroupForMeasureMap = new HashMap<>(8);
        for (LogicalColumn logicalColumn : allMeasureColumnList) {
            // Calculated measures get no table here, so getMeasurePhysicalTable returns null for
            // them.
            if (logicalColumn.isCalculatedExpressionColumn()) {
                continue;
            }
            // 查询逻辑字段的物理字段映射， 这里必须用升序排序，如果有多个就用order小值的那个就行。
            List<ColumnMapping> columnMappingList = new ArrayList<>(8);
            columnMappingList.addAll(DataModelUtils.getColumnMapping(dataModel, logicalTable, logicalColumn, true));
            // Mappings are sorted by ascending order so the first qualifying mapping has the
            // smallest order.
            Collections.sort(columnMappingList, (o1, o2) -> o1.getOrder() - o2.getOrder());
            boolean found = false;
            int lastOrder = -1;
            for (ColumnMapping columnMapping : columnMappingList) {
                // Once a qualifying mapping sets lastOrder, any later larger order stops the scan.
                // With orders T1:1, T2:1, T3:2, all qualifying, the measure joins T1 and T2 but
                // not T3.
                if (lastOrder > 0 && columnMapping.getOrder() > lastOrder) {
                    break;
                }
                PhysicalTable physicalTable = dataModel.getPhysicalTable(columnMapping.getPhysicalTable());
                if (physicalTableGroupForDimensionMap.containsKey(physicalTable)) {
                    physicalTableGroupForMeasureMap.putIfAbsent(physicalTable, new ArrayList<>(8));
                    // 保留最小的order就行了
                    lastOrder = columnMapping.getOrder();
                    if (!physicalTableGroupForMeasureMap.get(physicalTable).contains(logicalColumn)) {
                        physicalTableGroupForMeasureMap.get(physicalTable).add(logicalColumn);
                    }
                    found = true;
                }
            }
            // Every non-calculated measure must land in at least one table that qualified on
            // dimensions.
            if (!found) {
                throw new SqlEngineException(String.format("Measure %s not in the same physical table with dimensions.", logicalColumn.getName()));
            }
        }
        // 将度量分组分到多个物理表上， 按维度选择的物理表和包含分组大小最大的那个组
        while (!physicalTableGroupForMeasureMap.isEmpty()) {
            // Each round picks the table with the most remaining measures, assigns them, removes
            // them from the other groups and drops emptied groups. Since one entry is removed
            // every round, the loop ends. With T1{a,b}, T2{b,c} and T3{c}, a tie at 2 goes to the
            // earlier table; if that is T1, then T2 and T3 both hold {c} and tie again.
            int maxSize = 0;
            Map<PhysicalTable, List<LogicalColumn>> maxSizeCandidateMap = new HashMap<>(8);
            for (var entry : physicalTableGroupForMeasureMap.entrySet()) {
                PhysicalTable physicalTable = entry.getKey();
                List<LogicalColumn> logicalColumns = entry.getValue();
                if (logicalColumns.size() > maxSize) {
                    maxSize = logicalColumns.size();
                    maxSizeCandidateMap.clear();
                    maxSizeCandidateMap.put(physicalTable, logicalColumns);
                } else if (logicalColumns.size() == maxSize) {
                    maxSizeCandidateMap.put(physicalTable, logicalColumns);
                }
            }
            PhysicalTable priorityPhysicalTable = null;
            if (maxSizeCandidateMap.size() > 1) {
                // 有多个，选一下物理表顺序靠前的那个
                List<PhysicalTable> modelPhysicalTables = dataModel.getPhysicalTables();
                // The search starts at the list size, so the candidate with the smallest index in
                // the model's table list wins the tie.
                int minIndex = modelPhysicalTables.size();
                for (PhysicalTable physicalTable : maxSizeCandidateMap.keySet()) {
                    int index = modelPhysicalTables.indexOf(physicalTable);
                    if (index < minIndex) {
                        minIndex = index;
                        priorityPhysicalTable = physicalTable;
                    }
                }
            } else {
                priorityPhysicalTable = maxSizeCandidateMap.keySet().iterator().next();
            }
            List<LogicalColumn> sureMeasureLogicalColumn = physicalTableGroupForMeasureMap.remove(priorityPhysicalTable);
            decidedPhysicalTableMap.put(priorityPhysicalTable, sureMeasureLogicalColumn);
            // 扣除在已确定的物理表中的度量列，在剩下的分组中依下次循环
            Iterator<Map.Entry<PhysicalTable, List<LogicalColumn>>> iterator = physicalTableGroupForMeasureMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<PhysicalTable, List<LogicalColumn>> entry = iterator.next();
                List<LogicalColumn> logicalColumnList = entry.getValue();
                logicalColumnList.removeAll(sureMeasureLogicalColumn);
                if (logicalColumnList.isEmpty()) {
                    iterator.remove();
                }
            }
        }

        // Inverts the decision into a per-measure lookup.
        for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : decidedPhysicalTableMap.entrySet()) {
            PhysicalTable physicalTable = entry.getKey();
            for (LogicalColumn logicalColumn : entry.getValue()) {
                logicalColumnPhysicalTableMap.put(logicalColumn, physicalTable);
            }
        }
    }

    @Override
    public boolean isSamePhysicalTable() {
        // True only when exactly one table was chosen. With no placed measures nothing is decided,
        // so this is false and the table set is empty.
        return decidedPhysicalTableMap.size() == 1;
    }

    @Override
    public Set<PhysicalTable> getPhysicalTableSet() {
        return decidedPhysicalTableMap.keySet();
    }

    @Override
    public PhysicalTable getMeasurePhysicalTable(LogicalColumn measureLogicalColumn) {
        return logicalColumnPhysicalTableMap.get(measureLogicalColumn);
    }

    @Override
    public List<LogicalColumn> getMissDimensionInSelect(PhysicalTable physicalTable) {
        // Returns null for tables that hold every dimension or that were never kept.
        return missDimensionInSelectMap.get(physicalTable);
    }
}

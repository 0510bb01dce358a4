/*
 * Picks the physical tables that serve a query on one logical table. First it keeps only the
 * tables that hold every requested dimension. Then it greedily assigns each measure to one of
 * those tables. process must run first: it fills decidedPhysicalTableMap (each table with its
 * measures) and the reverse logicalColumnPhysicalTableMap, and the three getters read those two
 * maps. Only measures are recorded, so dimensions get no table from getPhysicalTable, and a query
 * with no measures decides no table at all.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;

class PhysicalTableAllocator {

    private final DataModel dataModel;
    private final LogicalTable logicalTable;
    private final List<LogicalColumn> allDimensionColumnList;
    private final List<LogicalColumn> allMeasureColumnList;


    // <防止二义性，同一个LogicalColumn在多个PhysicalTable时>
    private Map<LogicalColumn, PhysicalTable> logicalColumnPhysicalTableMap = new HashMap<>(8);

    /**
     * Each chosen table mapped to the measures assigned to it. A chosen table's measures are
     * stripped from every other candidate, so no measure appears under two keys.
     */
    private Map<PhysicalTable, List<LogicalColumn>> decidedPhysicalTableMap = new HashMap<>(8);


    PhysicalTableAllocator(DataModel dataModel,
                           LogicalTable logicalTable,
                           List<LogicalColumn> allDimensionColumnList,
                           List<LogicalColumn> allMeasureColumnList) {
        this.dataModel = dataModel;
        this.logicalTable = logicalTable;
        this.allDimensionColumnList = allDimensionColumnList;
        this.allMeasureColumnList = allMeasureColumnList;
    }

    void process() {
        // 1.维度只在一个物理表上的，只能选这个物理表
        Map<PhysicalTable, List<LogicalColumn>> physicalTableGroupForDimensionMap =
                new HashMap<>();  // <维度在哪个物理表>
        // Groups dimensions by table: a dimension found on several tables is added to each of
        // those tables' lists.
        for (LogicalColumn logicalColumn : allDimensionColumnList) {
            List<PhysicalTable> physicalTableList = DataModelUtils.getPhysicalTables(dataModel, logicalTable, logicalColumn);
            for (PhysicalTable physicalTable : physicalTableList) {
                physicalTableGroupForDimensionMap.putIfAbsent(physicalTable, new ArrayList<>());
                physicalTableGroupForDimensionMap.get(physicalTable).add(logicalColumn);
            }
        }
        // With no dimensions every table holds all of them, so every table is a candidate.
        if (allDimensionColumnList.isEmpty()) {
            dataModel.getPhysicalTables().forEach(physicalTable -> physicalTableGroupForDimensionMap.put(physicalTable, new ArrayList<>()));
        }
        // 只保留包含全部维度的物理表作为候选项
        List<PhysicalTable> toRemove = new ArrayList<>();
        for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : physicalTableGroupForDimensionMap.entrySet()) {
            PhysicalTable physicalTable = entry.getKey();
            List<LogicalColumn> physicalColumnList = entry.getValue();
            // A table survives only if its list is as long as the dimension list. Example: with
            // dimensions d1 and d2, where T1 holds both and T2 holds only d1, T2 is dropped.
            if (physicalColumnList.size() != allDimensionColumnList.size()) {
                toRemove.add(physicalTable);
            }
        }
        for (PhysicalTable physicalTable : toRemove) {
            physicalTableGroupForDimensionMap.remove(physicalTable);
        }
        // Raised when no single table carries every dimension, because the measure steps below
        // need at least one candidate.
        if (physicalTableGroupForDimensionMap.isEmpty()) {
            throw new SqlEngineException("Dimension not in the same physical table");
        }

        // 2.每个度量都在哪些物理表上
        Map<PhysicalTable, List<LogicalColumn>> physicalTableGroupForMeasureMap = new HashMap<>(8); // <物理表在所有选择的度量里选了哪几个度量>
        // A measure is listed only under candidate tables that hold it; tables that lack some
        // dimension never receive measures.
        for (LogicalColumn logicalColumn : allMeasureColumnList) {
            List<PhysicalTable> physicalTableList = DataModelUtils.getPhysicalTables(dataModel, logicalTable, logicalColumn);
            boolean found = false;
            for (PhysicalTable physicalTable : physicalTableList) {
                if (physicalTableGroupForDimensionMap.containsKey(physicalTable)) {
                    physicalTableGroupForMeasureMap.putIfAbsent(physicalTable, new ArrayList<>());
                    // The contains check stops a measure from being listed twice under one table
                    // when it repeats in the input.
                    if (!physicalTableGroupForMeasureMap.get(physicalTable).contains(logicalColumn)) {
                        physicalTableGroupForMeasureMap.get(physicalTable).add(logicalColumn);
                    }
                    found = true;
                    // 不能break, 因为一个度量可能在多个物理表上，可以要覆盖这个度量所有在的物理表
                }
            }
            // A measure that lives on no candidate table aborts the whole allocation.
            if (!found) {
                throw new SqlEngineException(String.format("Measure %s not in the same physical table with dimensions.",
                        logicalColumn.getName()));
            }
        }
        // Greedy cover: each round picks the table holding the most still-unassigned measures,
        // gives it all of them, and strips them from the rest, until no measure is left. Example:
        // with T1{m1,m2}, T2{m2,m3} and T3{m3}, round one ties T1 and T2 at two and the lower
        // model index wins, say T1. T2 and T3 are then left with {m3}, and the next round picks
        // whichever of them comes first in the model.
        while (!physicalTableGroupForMeasureMap.isEmpty()) {
            // 找出包含度量最多的物理表作为候选
            int maxSize = 0;
            Map<PhysicalTable, List<LogicalColumn>> maxSizeCandidateMap = new HashMap<>(8);
            for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : physicalTableGroupForMeasureMap.entrySet()) {
                PhysicalTable physicalTable = entry.getKey();
                List<LogicalColumn> logicalColumns = entry.getValue();
                // Lists are never empty here, so the first entry always beats the starting maxSize
                // of 0, and the map ends up holding every table tied at the maximum.
                if (logicalColumns.size() > maxSize) {
                    maxSize = logicalColumns.size();
                    maxSizeCandidateMap.clear();
                    maxSizeCandidateMap.put(physicalTable, logicalColumns);
                } else if (logicalColumns.size() == maxSize) {
                    maxSizeCandidateMap.put(physicalTable, logicalColumns);
                }
            }

            // 两种可能，个数都是1；个数大于1
            PhysicalTable priorityPhysicalTable = null;
            // Ties go to the table that appears earliest in the data model's table list.
            if (maxSizeCandidateMap.size() > 1) {
                // 选模型中下标最小的
                List<PhysicalTable> modelPhysicalTables = dataModel.getPhysicalTables();
                // Starting at the list size lets any index found in the list replace it.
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
            // 拿出还在候选集中的度量列表
            List<LogicalColumn> sureMeasureLogicalColumn = physicalTableGroupForMeasureMap.remove(priorityPhysicalTable);
            decidedPhysicalTableMap.put(priorityPhysicalTable, sureMeasureLogicalColumn);
            // 这个度量列表存在于其他物理表上的，从那其他物理表中移除它
            Iterator<Map.Entry<PhysicalTable, List<LogicalColumn>>> iterator = physicalTableGroupForMeasureMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<PhysicalTable, List<LogicalColumn>> entry = iterator.next();
                List<LogicalColumn> logicalColumnList = entry.getValue();
                // removeAll edits the candidate lists in place. A table left with nothing is
                // dropped, so later rounds and the loop condition see only tables that can still
                // cover a measure.
                logicalColumnList.removeAll(sureMeasureLogicalColumn);
                if (logicalColumnList.isEmpty()) {
                    iterator.remove();
                }
            }
        }

        // Inverts the decision into a per-measure lookup for getPhysicalTable.
        for (Map.Entry<PhysicalTable, List<LogicalColumn>> entry : decidedPhysicalTableMap.entrySet()) {
            PhysicalTable physicalTable = entry.getKey();
            for (LogicalColumn logicalColumn : entry.getValue()) {
                logicalColumnPhysicalTableMap.put(logicalColumn, physicalTable);
            }
        }

    }

    public boolean isSamePhysicalTable() {
        // True only when all measures land on exactly one table; with no measures the map is empty
        // and this is false.
        return decidedPhysicalTableMap.size() == 1;
    }

    public Set<PhysicalTable> getPhysicalTableSet() {
        // Returns the HashMap's key-set view, which stays backed by the map, so removing from it
        // drops decisions.
        return decidedPhysicalTableMap.keySet();
    }

    /**
     * Null for dimensions, for columns that were not passed in, and before process runs.
     */
    public PhysicalTable getPhysicalTable(LogicalColumn logicalColumn) {
        return logicalColumnPhysicalTableMap.get(logicalColumn);
    }

}

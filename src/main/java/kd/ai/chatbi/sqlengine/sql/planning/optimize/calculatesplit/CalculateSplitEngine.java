/*
 * Rewrites a split query that touches calculated function columns (yoy, mom, qoq, hoh, proportion)
 * into a join plan. process() sorts select items and where terms into plain and calculated ones
 * and removes the calculated where terms. It then adds to the plain select list each calculated
 * column's referenced measure and, when absent, the table's default date column. That plain list
 * becomes a root LogicalSplitNode, and the calculated select items are grouped by function into
 * CalculateJoinRightPart objects. A CalculateJoinNode ties the root, the right parts, the deferred
 * where terms and the final projection together; when nothing is calculated, the input node is
 * returned unchanged.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.Calculate;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

/**
 * All fields are final and set in the constructor; process() keeps its working collections in
 * locals, so each call starts from the same inputs.
 */
public class CalculateSplitEngine {

    private final QueryContext queryContext;

    private final LogicalSplitNode logicalSplitNode;

    private final LogicalTable logicalTable;

    private final PhysicalTable physicalTable;

    private final QueryStruct queryStruct;

    /**
     * The logical table comes from the query context, while the physical table and query struct
     * come from the split node; the physical table is reused for both the root node and the
     * returned join node.
     */
    public CalculateSplitEngine(QueryContext queryContext, LogicalSplitNode logicalSplitNode) {
        this.queryContext = queryContext;
        this.logicalSplitNode = logicalSplitNode;
        this.queryStruct = logicalSplitNode.getQueryStruct();
        this.logicalTable = queryContext.getLogicalTable();
        this.physicalTable = logicalSplitNode.getPhysicalTable();
    }

    public PlanNode process() {
        // 拆分要select的单列
        List<SingleColumn> calculatedSelectItems = new ArrayList<>(8);
        // Keyed by calculated select item: its calculated logical column, and the column it refers
        // to as resolved by DataModelUtils.getRefLogicalColumn.
        Map<SingleColumn, LogicalColumn> calculatedColumnsMap = new HashMap<>(8);
        Map<SingleColumn, LogicalColumn> calculatedMappingColumnsMap = new HashMap<>(8);
        // Filled later, pairing each calculated select item with the root-query column that
        // carries its mapped measure.
        Map<SingleColumn, SingleColumn> calculatedSeletItemPairMap = new HashMap<>(8);

        // remove the calculated column, only add the dimension columns to the right part.
        List<SingleColumn> allSingleColumnsShouldInSelect = new ArrayList<>(8); // include dimension + measures + mapping columns of each calculated select item.
        // Starts as a copy of every select item; calculated and complex items are taken out below,
        // so only plain columns remain for the root query.
        allSingleColumnsShouldInSelect.addAll(queryStruct.getSelectItems());

        Set<SingleColumn> calculatedComplexSelectItemSet = new LinkedHashSet<>();
        Set<LogicalColumn> calculatedComplexSelectLogicalColumnSet = new LinkedHashSet<>();
        for (SingleColumn selectItem : queryStruct.getSelectItems()) {
            List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, selectItem.getExpression());
            boolean hasComplex = false;
            for (LogicalColumn logicalColumn : logicalColumns) {
                if (!logicalColumn.isCalculatedFunctionColumn()) {
                    continue;
                }
                String alias = logicalColumn.getName();
                // The break stops at the first calculated column, so a non-identifier item never
                // lands in the plain calculated list and is only evaluated as a whole after the
                // join.
                if (!(selectItem.getExpression() instanceof Identifier)) { // 比如 时间维度+19*物资金额, 不支持按照现在的逻辑进行拆分计算
                    // 直接在下一步中直接计算complexSeletItem
                    hasComplex = true;
                    calculatedComplexSelectItemSet.add(selectItem);
                    allSingleColumnsShouldInSelect.remove(selectItem);
                    break;
                }
                // Only a bare identifier reaches here, so the item is the calculated column itself
                // and maps straight to it.
                calculatedSelectItems.add(selectItem);
                calculatedColumnsMap.put(selectItem, logicalColumn);
                calculatedMappingColumnsMap.put(selectItem, DataModelUtils.getRefLogicalColumn(queryContext.getDataModel(), logicalTable, logicalColumn));
                allSingleColumnsShouldInSelect.remove(selectItem);
            }
            if (hasComplex) {
                // Every column of a complex item, calculated or not, is collected so that the root
                // query can supply the plain ones and the calculated ones get right parts.
                calculatedComplexSelectLogicalColumnSet.addAll(logicalColumns);
            }
        }

        // 拆分where条件里的计算列
        List<Expression> whereExpressionTerms = ExpressionUtils.extractWhereExpressionTerms(queryStruct.getWhereExpression());
        Set<Expression> calculatedWhereExpressionTerms = new LinkedHashSet<>();
        Set<LogicalColumn> calculatedWhereLogicalColumns = new LinkedHashSet<>();
        for (Expression expression : whereExpressionTerms) {
            List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expression);
            boolean hasCalcuate = false;
            for (LogicalColumn logicalColumn : logicalColumns) {
                if (logicalColumn.isCalculatedFunctionColumn()) {
                    hasCalcuate = true;
                    // One calculated column is enough to defer the whole term until after the
                    // join.
                    calculatedWhereExpressionTerms.add(expression);
                    break;
                }
            }
            if (hasCalcuate) {
                // As with complex select items, every column of a deferred term must still be
                // produced, so all of them are collected.
                calculatedWhereLogicalColumns.addAll(logicalColumns);
            }
        }

        // This is checked before the columns of complex select items are expanded, so complex
        // select items holding calculated columns are counted here as well.
        if (calculatedSelectItems.isEmpty() && calculatedComplexSelectItemSet.isEmpty() && calculatedWhereExpressionTerms.isEmpty()) {
            // no calculate column
            return logicalSplitNode;
        }

        List<LogicalColumn> bothCalculatedLogicalColumns = new ArrayList<>(8);
        // Columns of complex select items come before those of deferred where terms, so calculated
        // items created below are appended in that order.
        bothCalculatedLogicalColumns.addAll(calculatedComplexSelectLogicalColumnSet);
        bothCalculatedLogicalColumns.addAll(calculatedWhereLogicalColumns);

        // 获取所有计算列，以及他们对应的映射列
        for (LogicalColumn logicalColumn : bothCalculatedLogicalColumns) {
            // A column counts as already selected when an item's alias or expression text equals
            // the column name; an item aliased to another name does not match, so the column is
            // added again under its bare name.
            boolean found = calculatedSelectItems.stream().anyMatch(singleColumn -> singleColumn.getAliasOrExpression().toString().equals(logicalColumn.getName()));
            if (!found) {
                SingleColumn selectItem = new SingleColumn(new Identifier(logicalColumn.getName()));
                if (logicalColumn.isCalculatedFunctionColumn()) { // 如果是计算列，且select里边没有
                    calculatedSelectItems.add(selectItem);
                    calculatedColumnsMap.put(selectItem, logicalColumn);
                    calculatedMappingColumnsMap.put(selectItem, DataModelUtils.getRefLogicalColumn(queryContext.getDataModel(), logicalTable, logicalColumn));
                } else {
                    // where条件里非计算列，添加到查询结果中
                    if (!allSingleColumnsShouldInSelect.contains(selectItem)) {
                        // contains relies on SingleColumn equality, so a plain where column that
                        // is already selected is not added twice.
                        allSingleColumnsShouldInSelect.add(selectItem);
                    }
                }
            }
        }

        List<SingleColumn> mappingMeasureSingleColumns = new ArrayList<>();
        List<SingleColumn> dimensionSingleColumns = new ArrayList<>();
        boolean foundDateColumn = false;
        // Only bare identifiers are sorted; measures become candidates for mapping columns, and
        // dimensions are handed to the root part and every right part.
        for (SingleColumn selectItem : allSingleColumnsShouldInSelect) {
            if (selectItem.getExpression() instanceof Identifier) {
                LogicalColumn column = logicalTable.getColumn(((Identifier) selectItem.getExpression()).getValue());
                if (column.getKind() == ColumnKind.MEASURE) {
                    mappingMeasureSingleColumns.add(selectItem); // should contain all mapping columns for a calculated column.
                } else if (column.getKind() == ColumnKind.DIMENSION) {
                    dimensionSingleColumns.add(selectItem);
                    // Finding the table's default date dimension here means it is not added later.
                    if (column.isDefaultDate()) {
                        foundDateColumn = true;
                    }
                }
            }
        }

        // Each where term holding a calculated column becomes true and is then dropped from its
        // parent, so "a > 1 AND yoy_x > 0" becomes "a > 1"; an OR holding true becomes true. A
        // parent left empty becomes true, and one left with a single child is replaced by that
        // child.
        Expression newWhereExpression = ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter() {
            @Override
            public Expression rewriteLogicalExpression(LogicalExpression node, Object context, ExpressionTreeRewriter treeRewriter) {
                LogicalExpression.Operator operator = node.getOperator();
                // Children are rewritten first, so deferred terms have already turned into true
                // literals when the filter below runs.
                node = (LogicalExpression) treeRewriter.defaultRewrite(node, context);
                List<Expression> children = node.getTerms();
                List<Expression> newChildren = new ArrayList<>();
                for (Expression child : children) {
                    // Matching on printed text also drops any true literal that was already in the
                    // original filter.
                    if (!child.toString().equals("true")) {
                        newChildren.add(child);
                    } else if (operator == LogicalExpression.Operator.OR) {
                        // an OR with a true child is itself true
                        return new BooleanLiteral("true");
                    }
                }
                if (newChildren.isEmpty()) {
                    return new BooleanLiteral("true");
                }
                if (newChildren.size() == 1) {
                    return newChildren.get(0);
                }
                return new LogicalExpression(operator, newChildren);
            }

            @Override
            protected Expression rewriteExpression(Expression node, Object context, ExpressionTreeRewriter treeRewriter) {
                // Only nodes equal to one of the extracted deferred terms are replaced; everything
                // else is rewritten normally.
                if (calculatedWhereExpressionTerms.contains(node)) {
                    return new BooleanLiteral("true");
                }
                return treeRewriter.defaultRewrite(node, context);
            }
        }, queryStruct.getWhereExpression());
        // A filter reduced to true leaves nothing to push down, so the root query gets no where
        // clause.
        if (newWhereExpression instanceof BooleanLiteral && newWhereExpression.toString().equals("true")) {
            newWhereExpression = null;
        }


        // 添加计算指标的原生列到查询列表。因为计算指标是特殊的，我们需要这里单独计算。
        List<SingleColumn> tempAddingMappingColumnsForCalculated = new ArrayList<>(1);
        // Example: for select region, yoy_sales where a > 1 and yoy_sales > 0, with yoy_sales
        // mapping to sales and no date selected, the root query selects region, sales and the date
        // column under where a > 1, and one yoy right part is built.
        for (SingleColumn selectItem : calculatedSelectItems) {
            LogicalColumn mappingColumn = calculatedMappingColumnsMap.get(selectItem);
            // An already selected measure is reused by name; the cast holds because the measure
            // list only ever receives Identifier items.
            Optional<SingleColumn> found = mappingMeasureSingleColumns.stream().filter(singleColumn -> {
                return ((Identifier) singleColumn.getExpression()).getValue().equals(mappingColumn.getName());
            }).findFirst();
            SingleColumn mappingMeasureSingleColumn;
            // A measure not selected by the user is created here and recorded as added, so the
            // root part knows it exists only for the calculation.
            if (!found.isPresent()) {
                mappingMeasureSingleColumn = new SingleColumn(new Identifier((mappingColumn.getName())));
                tempAddingMappingColumnsForCalculated.add(mappingMeasureSingleColumn);
            } else {
                mappingMeasureSingleColumn = found.get();
            }
            calculatedSeletItemPairMap.put(selectItem, mappingMeasureSingleColumn);
        }

        // 添加日期维度到查询列表，如果没有的话。
        if (!foundDateColumn) {
            // The date column goes into both the dimension list and the added list, so the root
            // query returns it alongside the measures.
            SingleColumn dateSingleColumn = new SingleColumn(new Identifier(logicalTable.getDateLogicalColumn().getName()));
            dimensionSingleColumns.add(dateSingleColumn);
            tempAddingMappingColumnsForCalculated.add(dateSingleColumn);
        }

        // 指标连同时间维度一起进行查询
        allSingleColumnsShouldInSelect.addAll(tempAddingMappingColumnsForCalculated);
        // 需要保证顺序
        allSingleColumnsShouldInSelect = allSingleColumnsShouldInSelect.stream().distinct().collect(Collectors.toList());


        // 【1】添加root part 普通分组。包含 where里的非计算列条件、没有在计算指标中的select普通维度、指标以及上述添加的指标的映射列、日期列
        // where里有计算列条件时，该条件在join之后才过滤，limit不能下推到root part
        QueryStruct rootQueryStruct = new QueryStruct(allSingleColumnsShouldInSelect,
                newWhereExpression,
                queryStruct.getOrderBySortItems(), calculatedWhereExpressionTerms.isEmpty() ? queryStruct.getLimit() : 0, queryStruct.getTableName(), queryStruct.getGroupBy(), queryStruct.getHavingExpression());
        // CalculateJoinRootPart 用于分析，看看需要从原始查询中，提取哪些查询结果作为计算的的输入。
        CalculateJoinRootPart rootPart = new CalculateJoinRootPart(rootQueryStruct, allSingleColumnsShouldInSelect,
                dimensionSingleColumns, calculatedSelectItems, calculatedSeletItemPairMap, tempAddingMappingColumnsForCalculated);
        // 把where条件下推，去掉where中的计算指标条件。
        LogicalSplitNode rootNode = new LogicalSplitNode(queryContext, physicalTable, rootQueryStruct);

        // 【2】添加 不同年月日计算指标 的分组
        ArrayList<SingleColumn> yoyGroupSelectItem = new ArrayList<>(1);
        ArrayList<LogicalColumn> yoyGroupLogicalColumn = new ArrayList<>(1);
        ArrayList<LogicalColumn> yoyGroupMappingLogicalColumn = new ArrayList<>(1);
        ArrayList<SingleColumn> momGroupSelectItem = new ArrayList<>(1);
        ArrayList<LogicalColumn> momGroupLogicalColumn = new ArrayList<>(1);
        ArrayList<LogicalColumn> momGroupMappingLogicalColumn = new ArrayList<>(1);
        ArrayList<SingleColumn> qoqGroupSelectItem = new ArrayList<>(1);
        ArrayList<LogicalColumn> qoqGroupLogicalColumn = new ArrayList<>(1);
        ArrayList<LogicalColumn> qoqGroupMappingLogicalColumn = new ArrayList<>(1);
        ArrayList<SingleColumn> hohGroupSelectItem = new ArrayList<>(1);
        ArrayList<LogicalColumn> hohGroupLogicalColumn = new ArrayList<>(1);
        ArrayList<LogicalColumn> hohGroupMappingLogicalColumn = new ArrayList<>(1);
        ArrayList<SingleColumn> proportionGroupSelectItem = new ArrayList<>(1);
        ArrayList<LogicalColumn> proportionGroupLogicalColumn = new ArrayList<>(1);
        ArrayList<LogicalColumn> proportionGroupMappingLogicalColumn = new ArrayList<>(1);


        // Each calculated item joins one family by its function name, checked in the order yoy,
        // mom, qoq, hoh, so a name containing two of these lands in the first; a family's three
        // lists are appended together and stay index-aligned.
        for (SingleColumn selectItem : calculatedSelectItems) {
            LogicalColumn logicalColumn = calculatedColumnsMap.get(selectItem);
            Calculate calculate = logicalColumn.getCalculate().get();
            String function = calculate.getFunction();
            if (function.contains("yoy")) {
                yoyGroupSelectItem.add(selectItem);
                yoyGroupLogicalColumn.add(logicalColumn);
                yoyGroupMappingLogicalColumn.add(calculatedMappingColumnsMap.get(selectItem));
            } else if (function.contains("mom")) {
                momGroupSelectItem.add(selectItem);
                momGroupLogicalColumn.add(logicalColumn);
                momGroupMappingLogicalColumn.add(calculatedMappingColumnsMap.get(selectItem));
            } else if (function.contains("qoq")) {
                qoqGroupSelectItem.add(selectItem);
                qoqGroupLogicalColumn.add(logicalColumn);
                qoqGroupMappingLogicalColumn.add(calculatedMappingColumnsMap.get(selectItem));
            } else if (function.contains("hoh")) {
                hohGroupSelectItem.add(selectItem);
                hohGroupLogicalColumn.add(logicalColumn);
                hohGroupMappingLogicalColumn.add(calculatedMappingColumnsMap.get(selectItem));
            } else if (function.equals("proportion") || function.equals("proportion_v")) {
                proportionGroupSelectItem.add(selectItem);
                proportionGroupLogicalColumn.add(logicalColumn);
                proportionGroupMappingLogicalColumn.add(calculatedMappingColumnsMap.get(selectItem));
            } else {
                // Any other function fails the whole query rather than being skipped.
                throw new SqlEngineException("Not support function: " + function);
            }
        }

        List<CalculateJoinRightPart> rightParts = new ArrayList<>(1);
        // At most five right parts are built, one per non-empty family in this fixed order, and
        // all share the same dimension list.
        if (yoyGroupSelectItem.size() > 0) {
            CalculateJoinRightPart rightPart = new CalculateJoinRightPart("yoy", dimensionSingleColumns, yoyGroupSelectItem, yoyGroupLogicalColumn, yoyGroupMappingLogicalColumn);
            rightParts.add(rightPart);
        }
        if (momGroupSelectItem.size() > 0) {
            CalculateJoinRightPart rightPart = new CalculateJoinRightPart("mom", dimensionSingleColumns, momGroupSelectItem, momGroupLogicalColumn, momGroupMappingLogicalColumn);
            rightParts.add(rightPart);
        }
        if (qoqGroupSelectItem.size() > 0) {
            CalculateJoinRightPart rightPart = new CalculateJoinRightPart("qoq", dimensionSingleColumns, qoqGroupSelectItem, qoqGroupLogicalColumn, qoqGroupMappingLogicalColumn);
            rightParts.add(rightPart);
        }
        if (hohGroupSelectItem.size() > 0) {
            CalculateJoinRightPart rightPart = new CalculateJoinRightPart("hoh", dimensionSingleColumns, hohGroupSelectItem, hohGroupLogicalColumn, hohGroupMappingLogicalColumn);
            rightParts.add(rightPart);
        }
        if (proportionGroupSelectItem.size() > 0) {
            CalculateJoinRightPart rightPart = new CalculateJoinRightPart("proportion", dimensionSingleColumns, proportionGroupSelectItem, proportionGroupLogicalColumn, proportionGroupMappingLogicalColumn);
            rightParts.add(rightPart);
        }

        // The projection keeps the original select order and mixes types: complex items stay as
        // SingleColumn expressions to evaluate after the join, and the rest are referred to by
        // alias or expression text, such as "region" or "yoy_sales".
        List<Object> finalProjectSelectItems = new ArrayList<>(queryStruct.getSelectItems().size());
        for (SingleColumn selectItem : queryStruct.getSelectItems()) {
            if (calculatedComplexSelectItemSet.contains(selectItem)) {
                finalProjectSelectItems.add(selectItem);
            } else {
                finalProjectSelectItems.add(selectItem.getAliasOrExpression().toString());
            }

        }

        // The deferred where terms, in extraction order, go to the join node to filter after the
        // join.
        ArrayList<Expression> calculatedWhereExpressions = new ArrayList<>(calculatedWhereExpressionTerms);

        // The original order-by is passed to the join node as well as to the root query.
        return new CalculateJoinNode(queryContext, physicalTable, rootNode, rootPart, rightParts, calculatedWhereExpressions, finalProjectSelectItems, queryStruct.getOrderBySortItems());
    }

}

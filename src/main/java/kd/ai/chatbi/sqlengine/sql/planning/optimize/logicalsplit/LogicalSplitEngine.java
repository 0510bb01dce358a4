/*
 * Turns a logical split node into a physical query node by rewriting its query struct against the
 * node's physical table. Where terms are split: filters on dimensions stay in WHERE, and terms
 * touching any measure move to HAVING, with measures seen only there appended to the select list.
 * Select items then pass through aggregate appending, column replacement and date rollup, and
 * WHERE through column replacement alone. GROUP BY takes the dimension identifiers of the select
 * list through column replacement and date rollup, and ORDER BY uses a dimension-only replacer.
 * The result names the physical table and keeps the original limit.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.RewriteUtils;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

/**
 * Each instance serves one node; the logical table comes from the query context and the physical
 * table from the node.
 */
public class LogicalSplitEngine {
    private final QueryContext queryContext;
    private final LogicalSplitNode logicalSplitNode;

    private final LogicalTable logicalTable;
    private final PhysicalTable physicalTable;

    public LogicalSplitEngine(QueryContext queryContext, LogicalSplitNode logicalSplitNode) {
        this.queryContext = queryContext;
        this.logicalSplitNode = logicalSplitNode;
        this.logicalTable = queryContext.getLogicalTable();
        this.physicalTable = logicalSplitNode.getPhysicalTable();
    }

    public PlanNode process() {
        // The node's struct is read here and a new struct is built; the node itself is not
        // modified.
        QueryStruct rewriteQueryStruct = rewriteQueryStruct(logicalSplitNode.getQueryStruct(), physicalTable);
        return new PhysicalQueryNode(rewriteQueryStruct);
    }

    private QueryStruct rewriteQueryStruct(QueryStruct queryStruct, PhysicalTable physicalTable) {
        List<SortItem> sortItems = queryStruct.getOrderBySortItems();
        List<SingleColumn> selectItems = new ArrayList<>();
        // Select items go into a new list so that appending HAVING measures below does not add to
        // the original struct's list.
        selectItems.addAll(queryStruct.getSelectItems());
        Expression whereExpression = queryStruct.getWhereExpression();
        // Stays null when there is no WHERE clause, so the result then has no HAVING.
        Expression havingExpression = null;

        if (whereExpression != null) { //处理having语句
            List<Expression> expressionTerms = ExpressionUtils.extractWhereExpressionTerms(whereExpression); //还原where子句成expression列表
            List<Expression> dimensionFilterTerms = new ArrayList<>();
            List<Expression> measureFilterTerms = new ArrayList<>(); //后续可以作为having子句使用
            Set<LogicalColumn> measureLogicColumnsForHaving = new HashSet<>(); //后续可以作为select子句使用
            for (Expression expressionTerm : expressionTerms) {
                List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm);
                // A term that mixes a dimension and a measure counts as a measure filter and goes
                // wholly to HAVING.
                boolean hasMeasure = logicalColumns.stream().anyMatch(logicalColumn -> logicalColumn.getKind() == ColumnKind.MEASURE);
                if (hasMeasure) {
                    measureFilterTerms.add(expressionTerm); //如果有度量列，就算是需要放在having子句的片段
                    List<LogicalColumn> measureColumns = logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.MEASURE).collect(Collectors.toList());
                    measureLogicColumnsForHaving.addAll(measureColumns);
                } else {
                    dimensionFilterTerms.add(expressionTerm);
                }
            }

            // The set of names is built from the set of columns, so a measure used in several
            // terms is appended only once.
            Set<String> measureColumnsToAppendSelectItems = new HashSet<>(); //因为可能有重复的，这里先放到set里去重
            measureLogicColumnsForHaving.stream().forEach(logicalColumn -> measureColumnsToAppendSelectItems.add(logicalColumn.getName()));

            // Removes measures already selected as a bare identifier, matched by alias if present,
            // else by expression; for example, with select amount and having on amount > 10 and
            // cost > 5, only cost is appended.
            for (SingleColumn singleColumn : selectItems) {
                Expression expression = singleColumn.getAliasOrExpression();
                if (expression instanceof Identifier && measureColumnsToAppendSelectItems.contains(((Identifier) expression).getValue())) {
                    measureColumnsToAppendSelectItems.remove(((Identifier) expression).getValue());
                }
            }

            // Appended as bare identifiers; the select rewrite below then wraps them in their
            // aggregate function.
            measureColumnsToAppendSelectItems.forEach(name -> {
                selectItems.add(new SingleColumn(new Identifier(name)));
            });

            whereExpression = ExpressionUtils.createWhereExpression(dimensionFilterTerms); //剩余的留在where子句
            havingExpression = ExpressionUtils.createWhereExpression(measureFilterTerms); //抽取出来的带指标的判定条件，放在having子句
        }

        // Only select items whose expression, not alias, is a bare identifier resolving to a
        // DIMENSION column become grouping keys; computed expressions and measures, including
        // appended ones, are excluded.
        List<SingleColumn> groupByItems = selectItems.stream().filter(singleColumn -> singleColumn.getExpression() instanceof Identifier &&
                ExpressionUtils.toLogicalColumn((Identifier) singleColumn.getExpression(), logicalTable).getKind() == ColumnKind.DIMENSION) //过滤出select子句中涉及的维度列
                .collect(Collectors.toList());

        // The three rewriters are built once and shared by the select, where and group-by rewrites
        // below.
        ExpressionRewriter aggFunctionAppendRewriter = new AggFunctionAppendRewriter(logicalTable, queryContext);
        ExpressionRewriter columnReplaceExpressionRewriter = ExpressionUtils.ColumnReplaceExpressionRewriter.create(logicalTable, physicalTable);
        ExpressionRewriter dateRollupRewriter = new DateRollupRewriter(physicalTable, queryContext);

        // select子句
        List<SingleColumn> rewriteSelectItems = selectItems.stream().map(singleColumn -> RewriteUtils.rewriteSelectItem(singleColumn,
                aggFunctionAppendRewriter,
                columnReplaceExpressionRewriter,
                dateRollupRewriter)).collect(Collectors.toList());

        //where子句
        whereExpression = RewriteUtils.rewriteWhereExpression(physicalTable, whereExpression, queryContext.getSqlParser(), columnReplaceExpressionRewriter);

        //group by子句
        List<Expression> groupByExpressions = groupByItems.stream().map(singleColumn -> RewriteUtils.rewriteGroupByItem(singleColumn.getExpression(),
                columnReplaceExpressionRewriter, dateRollupRewriter)).collect(Collectors.toList());
        SimpleGroupBy simpleGroupBy = new SimpleGroupBy(groupByExpressions);

        //order by子句。特殊处理替换为维度列
        if (sortItems != null) {
            ExpressionRewriter columnReplaceExpressionRewriterForDimension = ExpressionUtils.ColumnReplaceExpressionRewriter.createForDimension(logicalTable, physicalTable);
            sortItems = sortItems.stream().map(sortItem -> RewriteUtils.rewriteSortItem(sortItem, columnReplaceExpressionRewriterForDimension)).collect(Collectors.toList());
        }

        // The limit is carried over unchanged, and the table name is set to the physical table so
        // the struct describes a query on that table.
        QueryStruct result = new QueryStruct(rewriteSelectItems, whereExpression, sortItems, queryStruct.getLimit());
        result.setTableName(physicalTable.getName());
        result.setHavingExpression(havingExpression);
        result.setGroupBy(simpleGroupBy);
        return result;
    }

}

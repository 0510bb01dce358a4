/*
 * Builds the plan node for a query that reads one physical table. build compares the query's
 * aggregation level with the table and either fails, passes the query struct unchanged to a
 * LogicalSplitNode, or splits it into an inner LogicalSplitNode and an outer FinalNode. The split
 * happens only when the levels differ and ordering is requested. The inner query computes every
 * select column under the original filter, and the outer query restores aliases and applies
 * sorting and the limit. toSql renders the unsplit struct as one SELECT statement.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

public class SingleLogicalSplitPlanPartBuilder implements PlanPartBuilder {

    private final QueryContext queryContext;
    private final QueryStruct queryStruct;
    private final LogicalTable logicalTable;
    /**
     * The builder keeps logicalTable but never reads it; only physicalTable supplies the
     * granularity check and the table name.
     */
    private final PhysicalTable physicalTable;

    public SingleLogicalSplitPlanPartBuilder(
            QueryContext queryContext,
            QueryStruct queryStruct,
            LogicalTable logicalTable,
            PhysicalTable physicalTable
    ) {
        this.queryContext = queryContext;
        this.queryStruct = queryStruct;
        this.logicalTable = logicalTable;
        this.physicalTable = physicalTable;
    }


    @Override
    public PlanNode build() {

        // A negative result throws, zero or a positive result without ordering gives a single
        // node, and a positive result with ordering gives the two-level plan.
        int compareResult = QueryAggUtil.compareAggLevel(queryContext.getQueryAggLevel(), physicalTable);
        if (compareResult < 0) {
            // 查询粒度小于表粒度，无法做单表查询。
            throw new SqlEngineException(String.format("Aggregate level %s less than table granularity %s", queryContext.getQueryAggLevel(), physicalTable.getFeatures().getGranularity()));
        } else if (compareResult != 0 && queryStruct.getOrderBySortItems() != null) {
            // 查询粒度与表粒度不同，并且需要排序：拆成内外两层查询，排序在外层查询中应用。

            // Outer Query 的排序列
            List<SortItem> orderBySortItems = new ArrayList<>();
            // 只保留能对应到 select 列（表达式或别名）的排序条件
            for (SortItem sortItem : queryStruct.getOrderBySortItems()) {
                // A sort item is kept only if its key equals a select expression or a select
                // alias. Other sort items are dropped, because the outer query sees only inner
                // result columns. findFirst adds each kept item once. The outer query names an
                // aliased column by its alias only, so such an item sorts by the alias.
                queryStruct.getSelectItems().stream()
                        .filter(selectItem -> selectItem.getExpression().equals(sortItem.getSortKey()) ||
                                sortItem.getSortKey().equals(selectItem.getAlias().orElse(null)))
                        .findFirst()
                        .ifPresent(selectItem -> {
                            orderBySortItems.add(selectItem.getAlias().isPresent()
                                    ? new SortItem(selectItem.getAlias().get(), sortItem.getOrdering(), sortItem.getNullOrdering())
                                    : sortItem);
                        });
            }
            // Inner Query 计算所有列，Outer Query 引用内层结果并恢复原别名。
            List<SingleColumn> innerSelectItems = new ArrayList<>();
            List<SingleColumn> outerSelectItems = new ArrayList<>();
            // Only aliased non-identifier columns draw a number. For "select sum(a) as x, region
            // as r, avg(b) as y", the inner query is "sum(a) as col_0, region, avg(b) as col_1"
            // and the outer query is "col_0 as x, region as r, col_1 as y".
            int newAliasIndex = 0;
            for (SingleColumn singleColumn : queryStruct.getSelectItems()) {
                if (singleColumn.getAlias().isPresent()) {
                    // 需要重命名，则重命名为 col_0 这种形式
                    if (singleColumn.getExpression() instanceof Identifier) {
                        // 如果是维度列，或者原本是 select id, 这种没有 as 的情况，在 table 中也可能为 id as f5mh3h `id` 这种有 as 的情况，所以这里直接取 origin 列名
                        // 那么表名 Table 返回的列名就是 id,就可以忽略 outer query 的重命名 col_x
                        innerSelectItems.add(new SingleColumn(singleColumn.getExpression()));
                        // The inner column keeps its plain identifier name, so the outer query can
                        // refer to it by that name and apply the alias.
                        outerSelectItems.add(new SingleColumn(singleColumn.getExpression(), singleColumn.getAlias()));
                    } else {
                        Identifier newAlias = new Identifier("col_" + newAliasIndex++);
                        // 如果是度量列：
                        // 例如 select sum(col) as col，内层需要重命名成 col_x，外层再改回原别名
                        innerSelectItems.add(new SingleColumn(singleColumn.getExpression(), newAlias));
                        // The outer query selects the inner col_N name and renames it back to the
                        // user's alias, so the result columns keep their requested names.
                        outerSelectItems.add(new SingleColumn(newAlias, singleColumn.getAlias()));
                    }

                } else {
                    // 不用重命名
                    outerSelectItems.add(new SingleColumn(singleColumn.getExpression()));
                    innerSelectItems.add(new SingleColumn(singleColumn.getExpression()));
                }

            }
            // The inner query keeps the filter but has no ordering and a limit of 0, which toSql
            // treats as no LIMIT. All rows reach the outer query before sorting and limiting.
            QueryStruct innerQueryStruct = new QueryStruct(innerSelectItems, queryStruct.getWhereExpression(), null, 0);
            // The outer query has no WHERE, because filtering has already happened in the inner
            // query. It takes the filtered sort items and the original limit.
            QueryStruct outerQueryStruct = new QueryStruct(outerSelectItems, null, orderBySortItems, queryStruct.getLimit());
            // Both structs name the same physical table, even though the outer query reads the
            // inner node's output.
            innerQueryStruct.setTableName(physicalTable.getName());
            outerQueryStruct.setTableName(physicalTable.getName());

            LogicalSplitNode innerNode = new LogicalSplitNode(queryContext, physicalTable, innerQueryStruct);
            FinalNode outerNode = new FinalNode(innerNode,
                    outerQueryStruct
            );
            return outerNode;
        } else {
            // Equal levels, or any positive level without ordering, reuse the original struct as
            // is, with its ordering and limit.
            return new LogicalSplitNode(queryContext, physicalTable, queryStruct);
        }
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");

        int i = 0;
        for (SingleColumn column : queryStruct.getSelectItems()) {
            if (i++ > 0) {
                sb.append(", ");
            }
            sb.append(column.toString());
        }

        sb.append(" FROM ");
        sb.append(physicalTable.getName());

        if (queryStruct.getWhereExpression() != null) {
            sb.append(" WHERE ");
            sb.append(queryStruct.getWhereExpression());
        }

        if (queryStruct.getOrderBySortItems() != null) {
            // The newline before ORDER BY only affects layout, and the clause follows WHERE or
            // FROM directly.
            sb.append("\n ORDER BY ");
            i = 0;
            for (SortItem sortItem : queryStruct.getOrderBySortItems()) {
                if (i++ > 0) {
                    sb.append(", ");
                }

                sb.append(sortItem.toSql());
            }
        }

        // A limit of 0 or below adds no LIMIT clause.
        if (queryStruct.getLimit() > 0) {
            sb.append(" LIMIT ").append(queryStruct.getLimit());
        }

        return sb.toString();
    }
}

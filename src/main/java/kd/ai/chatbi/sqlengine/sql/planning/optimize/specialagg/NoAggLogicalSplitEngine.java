/*
 * Splits out a measure whose aggregation type is NO. A physical query over the split node's
 * physical table returns raw rows, and a GroupByFirstNode above it groups by the dimension items.
 * rewriteQueryStruct rewrites the select items and the where, and process then builds the grouping
 * struct from those rewritten select items. Unlike the last-date engine, no date column is
 * injected, and the date rollup rewriter uses the query context unchanged.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.GroupByFirstNode;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.RewriteUtils;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit.AggFunctionAppendRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit.DateRollupRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

/**
 * 用于NOAGG聚合下逻辑拆分
 * 
 */
public class NoAggLogicalSplitEngine {
	/**
	 * 查询上下文
	 */
	private final QueryContext queryContext;
	/**
	 * 目标逻辑拆分节点
	 */
	private final LogicalSplitNode logicalSplitNode;
	/**
	 * 目标查询逻辑表，取自查询上下文
	 */
	private final LogicalTable logicalTable;
	/**
	 * 下层物理表，取自逻辑拆分节点
	 */
	private final PhysicalTable physicalTable;

	/**
	 * The logical table comes from the context and the physical table from the split node. Later
	 * steps reuse both without looking them up again.
	 */
	public NoAggLogicalSplitEngine(QueryContext queryContext, LogicalSplitNode logicalSplitNode) {
		this.queryContext = queryContext;
		this.logicalSplitNode = logicalSplitNode;
		this.logicalTable = queryContext.getLogicalTable();
		this.physicalTable = logicalSplitNode.getPhysicalTable();
	}

	public PlanNode process() {

		// The grouping struct below depends on the rewritten select items, so the rewrite has to
		// run before it is built.
		QueryStruct rewriteQueryStruct = rewriteQueryStruct(logicalSplitNode.getQueryStruct(), physicalTable);
		/**
		 * 生成的物理查询节点
		 */
		PhysicalQueryNode node = new PhysicalQueryNode(rewriteQueryStruct);

		/**
		 * <pre>
		 * select 放重写后的选择字段
		 * 字段的重写已经在rewriteQueryStruct中完成
		 * </pre>
		 */
		List<SingleColumn> selectItems = new ArrayList<>(rewriteQueryStruct.getSelectItems());
		/**
		 * 分组放选择项中的维度字段
		 */
		List<SingleColumn> groupByItems = rewriteQueryStruct.getSelectItems().stream()
				.filter(singleColumn -> singleColumn.getAliasOrExpression() instanceof Identifier && ExpressionUtils
						.toLogicalColumn((Identifier) singleColumn.getAliasOrExpression(), logicalTable)
						.getKind() == ColumnKind.DIMENSION)
				.collect(Collectors.toList());
		// Group keys are the alias-or-expression of items that are Identifiers of DIMENSION
		// columns. For example, items region and qty give the single key region when qty is a
		// measure.
		List<Expression> groupByExpressions = groupByItems.stream()
				.map(singleColumn -> singleColumn.getAliasOrExpression()).collect(Collectors.toList());
		SimpleGroupBy simpleGroupBy = new SimpleGroupBy(groupByExpressions);

		// The outer struct has no where, because filters are applied only in the inner physical
		// query.
		QueryStruct newQueryStruct = new QueryStruct(selectItems, null, simpleGroupBy, physicalTable.getName());

		// The physical node is the grouping node's only child.
		return new GroupByFirstNode(Collections.singletonList(node), newQueryStruct);
	}

	/**
	 * <pre>
	 * 对物理查询产生的查询结构重写
	 * 选择项做聚合函数追加、列替换和日期汇总重写，where项做列替换并追加默认过滤
	 * </pre>
	 */
	private QueryStruct rewriteQueryStruct(QueryStruct queryStruct, PhysicalTable physicalTable) {
		/**
		 * 排序项保持不变
		 */
		List<SortItem> sortItems = queryStruct.getOrderBySortItems();
		// The list is copied so the rewrite never touches the split node's struct.
		List<SingleColumn> selectItems = new ArrayList<>();
		selectItems.addAll(queryStruct.getSelectItems());

		/**
		 * where项要增加默认过滤
		 */
		Expression whereExpression = queryStruct.getWhereExpression();

		ExpressionRewriter aggFunctionAppendRewriter = new AggFunctionAppendRewriter(logicalTable, queryContext);
		ExpressionRewriter columnReplaceExpressionRewriter = ExpressionUtils.ColumnReplaceExpressionRewriter.create(logicalTable,
				physicalTable);
		// The rollup rewriter receives the context as is, so its aggregation level is whatever the
		// query carries.
		ExpressionRewriter dateRollupRewriter = new DateRollupRewriter(physicalTable, queryContext);

		// Every select item goes through the aggregate-append, column-replace and date-rollup
		// rewriters, passed in that order.
		List<SingleColumn> rewriteSelectItems = selectItems.stream()
				.map(singleColumn -> RewriteUtils.rewriteSelectItem(singleColumn, aggFunctionAppendRewriter,
						columnReplaceExpressionRewriter, dateRollupRewriter))
				.collect(Collectors.toList());

		// Only column replacement is applied to the where; aggregate appending and date rollup are
		// not.
		whereExpression = RewriteUtils.rewriteWhereExpression(physicalTable, whereExpression, queryContext.getSqlParser(),
				columnReplaceExpressionRewriter); // where 表达式重写
		// The default filter is added after column replacement, so it is built against the
		// physical table.
		whereExpression = RewriteUtils.appendDefaultFilter(whereExpression, queryContext, physicalTable);

		// No limit here: these raw rows are grouped to their first row only afterwards.
		QueryStruct result = new QueryStruct(rewriteSelectItems, whereExpression, sortItems, 0);
		// The table name is set separately, because this constructor form takes none.
		result.setTableName(physicalTable.getName());
		return result;
	}

}

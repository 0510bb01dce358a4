/*
 * Rewrites one logical split node so that each mapped measure with aggregation NO or LASTDATE gets
 * its own LogicalSplitNode marked special. These nodes are chained by joins on the dimension
 * columns to a main query holding the remaining items. Select items are sorted into plain measure
 * identifiers, which become right trees, complex expressions, which are dropped and have their
 * columns expanded, and other items, which stay on the left. Where terms split on AND are likewise
 * divided by whether they reference a target measure. If neither the select nor the where involves
 * a target measure, or the node is already special, the input node is returned unchanged.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.FinalNode;
import kd.ai.chatbi.sqlengine.sql.planning.JoinNode;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

/**
 * <pre>
 * 特殊的聚合逻辑拆分引擎
 * 针对聚合类型为NO或者LASTDATE的度量使用
 * 每个这类度量拆分成单独的逻辑拆分节点，重写后的查询结构为
 * FinalNode
 * 	|-JoinNode
 * 		 |-左树（主查询或上一层JoinNode）
 * 		 |-LogicalSplitNode（特殊聚合度量）
 * </pre>
 * 
 */
public class SpecialAggSplitEngine {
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
	 * 当前逻辑拆分节点对应的查询结构
	 */
	private final QueryStruct queryStruct;


	/**
	 * The query struct is cached from the split node, and process only reads it.
	 */
	public SpecialAggSplitEngine(QueryContext queryContext, LogicalSplitNode logicalSplitNode) {
		this.queryContext = queryContext;
		this.logicalSplitNode = logicalSplitNode;
		this.logicalTable = queryContext.getLogicalTable();
		this.physicalTable = logicalSplitNode.getPhysicalTable();
		this.queryStruct = logicalSplitNode.getQueryStruct();
	}

	/**
	 * 返回是否是目标度量字段（映射列且聚合类型为NO或LASTDATE）
	 */
	private boolean isTargetMeasureColumn(LogicalColumn logicalColumn) {
		// Only mapped columns qualify. An unmapped column is never split out, even if its
		// aggregation type is NO or LASTDATE.
		if (logicalColumn.isMappedColumn()) {
			AggregateType aggregateType = logicalColumn.getAggregationType();
			return aggregateType == AggregateType.NO || aggregateType == AggregateType.LASTDATE;
		} else {
			return false;
		}
	}

	/**
	 * 处理过程
	 */
	public PlanNode process() {
		/**
		 * 如果已经是特殊聚合节点，直接返回本身
		 */
		if(logicalSplitNode.isSpecialAgg()) {
			// Returning an already-special node stops the rewriter from splitting its own output
			// again.
			return this.logicalSplitNode;
		}
		/**
		 * 目标度量的select项
		 */
		List<SingleColumn> calculatedSelectItems = new ArrayList<>(8);

		/**
		 * 目标度量select项到逻辑列的映射
		 */
		Map<SingleColumn, LogicalColumn> calculatedColumnsMap = new HashMap<>(8);

		/**
		 * <pre>
		 * 所有应该在左树select中的单列
		 * 1、不包含目标度量的选择项保留
		 * 2、只是目标度量标识符的选择项移到calculatedSelectItems，作为单独的右树
		 * 3、包含目标度量的复杂表达式移除，其涉及的逻辑列另行展开
		 * </pre>
		 */
		List<SingleColumn> allSingleColumnsShouldInSelect = new ArrayList<>(8);

		// The list starts with every original item, and the loop below removes those that are
		// moved out.
		allSingleColumnsShouldInSelect.addAll(queryStruct.getSelectItems());

		/**
		 * 复杂选择项中包含的逻辑列集合
		 */
		Set<LogicalColumn> calculatedComplexSelectLogicalColumnSet = new LinkedHashSet<>();

		// For example, with select region, stock, stock/qty, where stock is LASTDATE, region stays
		// on the left. The plain stock goes to calculatedSelectItems. stock/qty is dropped, and
		// region-free columns stock and qty enter the complex set.
		for (SingleColumn selectItem : queryStruct.getSelectItems()) {
			List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, selectItem.getExpression());
			boolean hasComplex = false;
			for (LogicalColumn logicalColumn : logicalColumns) {
				if (!isTargetMeasureColumn(logicalColumn)) {
					continue;
				}
				// 不是简单标识符的就是复杂项
				if (!(selectItem.getExpression() instanceof Identifier)) {
					hasComplex = true;
					// The whole complex item is removed at the first target measure found; the
					// loop then breaks so it is not also treated as a plain identifier.
					allSingleColumnsShouldInSelect.remove(selectItem);
					break;
				}
				if (!calculatedSelectItems.contains(selectItem)) {
					calculatedSelectItems.add(selectItem);
				}
				calculatedColumnsMap.put(selectItem, logicalColumn);
				allSingleColumnsShouldInSelect.remove(selectItem);
			}
			if (hasComplex) {
				// All columns of a complex item are recorded, not just the target measures, so
				// non-target ones such as qty can be expanded onto the left tree later.
				calculatedComplexSelectLogicalColumnSet.addAll(logicalColumns);
			}
		}

		/**
		 * 把where表达式按and拆分成一个个的where项，逐项判断是否包含目标度量
		 */
		List<Expression> whereExpressionTerms = ExpressionUtils.extractWhereExpressionTerms(queryStruct.getWhereExpression());

		/**
		 * 从where中抽取出的包含目标度量的项
		 */
		Set<Expression> calculatedWhereExpressionTerms = new LinkedHashSet<>();

		Set<LogicalColumn> calculatedWhereLogicalColumns = new LinkedHashSet<>();

		Map<LogicalColumn, List<Expression>> calculatedWhereExpressionMap = new HashMap<>();

		Map<Expression, List<LogicalColumn>> calculatedWhereExpressionMapReverse = new HashMap<>();

		for (Expression expression : whereExpressionTerms) {
			List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expression);
			boolean hasCalcuate = false;
			for (LogicalColumn logicalColumn : logicalColumns) {
				if (!isTargetMeasureColumn(logicalColumn)) {
					continue;// 不是目标度量，考察下一个
				}

				// 找到一个，则退出，就可以抽取表达式了
				hasCalcuate = true;
				calculatedWhereExpressionTerms.add(expression);
				// A term is keyed only under the first target measure it mentions. The reverse map
				// below keeps all of its columns, so a term with a second target measure can be
				// detected later.
				calculatedWhereExpressionMap.putIfAbsent(logicalColumn, new ArrayList<>());
				calculatedWhereExpressionMap.get(logicalColumn).add(expression);
				break;
			}
			if (hasCalcuate) {
				calculatedWhereLogicalColumns.addAll(logicalColumns);
				calculatedWhereExpressionMapReverse.put(expression, logicalColumns);
			}
		}

		/**
		 * select和where上都不包含目标度量，就走普通流程
		 */
		if (calculatedSelectItems.isEmpty() && calculatedComplexSelectLogicalColumnSet.isEmpty() && calculatedWhereExpressionTerms.isEmpty()) {
			// The input node is returned here when there is nothing to split.
			return this.logicalSplitNode;
		}

		// Columns from complex items come before those from where terms. Either source may
		// contribute the same column twice, and the contains check below keeps the left list
		// unique.
		List<LogicalColumn> bothCalculatedLogicalColumns = new ArrayList<>(8);
		bothCalculatedLogicalColumns.addAll(calculatedComplexSelectLogicalColumnSet);
		bothCalculatedLogicalColumns.addAll(calculatedWhereLogicalColumns);

		// 展开复杂选择项和where中涉及的逻辑列
		for (LogicalColumn logicalColumn : bothCalculatedLogicalColumns) {
			// A column already present counts as found when an item's alias-or-expression text
			// equals the column name exactly.
			boolean found = calculatedSelectItems.stream().anyMatch(
					singleColumn -> singleColumn.getAliasOrExpression().toString().equals(logicalColumn.getName()));
			if (!found) {
				SingleColumn selectItem = new SingleColumn(new Identifier(logicalColumn.getName()));
				// 如果是目标度量，就构建单独的右树
				if (isTargetMeasureColumn(logicalColumn)) {
					calculatedSelectItems.add(selectItem);
					calculatedColumnsMap.put(selectItem, logicalColumn);
				} else {
					/**
					 * 其他列展开在左树select中
					 */
					if(!allSingleColumnsShouldInSelect.contains(selectItem)) {
						allSingleColumnsShouldInSelect.add(selectItem);
					}
				}
			}
		}

		// distinct removes items that are equal under SingleColumn equality, whichever path added
		// them.
		List<SingleColumn> leftSelectItems = allSingleColumnsShouldInSelect.stream().distinct().collect(Collectors.toList());

		// 不含目标度量的where项
		List<Expression> rootWhereExpressionList = whereExpressionTerms.stream()
				.filter(expression -> !calculatedWhereExpressionTerms.contains(expression)).collect(Collectors.toList());
		// These terms feed the left tree and are also copied into every right tree.
		Expression rootWhereExpression = ExpressionUtils.createWhereExpression(rootWhereExpressionList);

		/**
		 * 左树select中涉及的全部逻辑列，其中维度列作为JOIN的键
		 */
		List<LogicalColumn> allLogicalColumnInSelect = leftSelectItems.stream()
				.flatMap(singleColumn -> ExpressionUtils.extractLogicalColumns(logicalTable, singleColumn.getExpression()).stream())
				.distinct().collect(Collectors.toList());


		// The dimension columns found on the left act as join keys and are also appended to every
		// right tree's select.
		List<LogicalColumn> allDimensionColumnInSelect = allLogicalColumnInSelect.stream()
				.filter(LogicalColumn::isDimensionColumn).collect(Collectors.toList());

		List<SingleColumn> onList = allDimensionColumnInSelect.stream()
				.map(logicalColumn -> new SingleColumn(new Identifier(logicalColumn.getName())))
				.collect(Collectors.toList());


		/**
		 * join的左树
		 */
		PlanNode leftNode = null;

		/**
		 * 左树select中有非维度列时才构建主查询作为左树
		 */
		if (allLogicalColumnInSelect.size() > allDimensionColumnInSelect.size()) {
			// A left main query is built only if some non-dimension column remains. With region
			// and SUM(sales) there are 2 columns and 1 dimension, so it is built; with only region
			// it is not.
			QueryStruct rootQueryStruct = new QueryStruct(leftSelectItems, rootWhereExpression,
					queryStruct.getGroupBy(), queryStruct.getTableName());
			leftNode = new LogicalSplitNode(queryContext, physicalTable, rootQueryStruct);
		}

		int joinCount = 0;
		/**
		 * 涉及多个目标度量的where项，留到最终节点过滤
		 */
		Set<Expression> remainedWhereExpressionSet = new LinkedHashSet<Expression>();
		for (SingleColumn singleColumn : calculatedSelectItems) {
			List<SingleColumn> selectItems = new ArrayList<>(allDimensionColumnInSelect.size() + 1);
			selectItems.add(singleColumn);
			for (LogicalColumn logicalColumn : allDimensionColumnInSelect) {
				selectItems.add(new SingleColumn(new Identifier(logicalColumn.getName())));
			}
			LogicalColumn logicalColumn = calculatedColumnsMap.get(singleColumn);

			// The list of where terms for this measure is copied, so the removals below do not
			// alter the shared map entry.
			List<Expression> expressionTerms = calculatedWhereExpressionMap.get(logicalColumn);
			if (expressionTerms == null) {
				expressionTerms = new ArrayList<>(0);
			} else {
				expressionTerms = new ArrayList<>(expressionTerms); // 先复制，再做删除动作
			}
			List<Expression> toRemove = new ArrayList<>(1);
			if (expressionTerms != null) {
				for (Expression expression : expressionTerms) {
					List<LogicalColumn> logicalColumnList = calculatedWhereExpressionMapReverse.get(expression);
					// A term that also references a different target measure is moved out of this
					// right tree into remainedWhereExpressionSet. Because each term is keyed under
					// only one measure, it then appears in no right tree and is applied only at
					// the final node.
					for (LogicalColumn logicalColumn2 : logicalColumnList) {
						if (!isTargetMeasureColumn(logicalColumn2)) {
							continue;
						}
						if (logicalColumn2 != logicalColumn) {
							// 还包含其他目标度量的项从右树移出，留到最终节点
							toRemove.add(expression);
							remainedWhereExpressionSet.add(expression);
							break;
						}
					}

				}
			}

			expressionTerms.removeAll(toRemove);
			// Every right tree also gets all where terms that have no target measure, so its rows
			// are filtered the same way as the left.
			expressionTerms.addAll(rootWhereExpressionList); // 原来的限定条件都放到右树中
			Expression whereExpression = ExpressionUtils.createWhereExpression(expressionTerms);
			QueryStruct rightQueryStruct = new QueryStruct(selectItems, whereExpression, queryStruct.getGroupBy(),
					queryStruct.getTableName());
			LogicalSplitNode rightNode = new LogicalSplitNode(queryContext, physicalTable, rightQueryStruct);

			rightNode.setSpecialAgg(Collections.singletonList(logicalColumn));

			// Without a main query, the first measure's node becomes the left tree and no join is
			// made for it. Its select items seed the left output.
			if (leftNode == null) {
				leftNode = rightNode;
				leftSelectItems = new ArrayList<>(selectItems);
				continue;
			}
			joinCount++;

			// 右树只输出左树中还没有的字段
			List<SingleColumn> finalLeftSelectItems = leftSelectItems;
			// The right side outputs only items the left does not already have, usually just the
			// measure, because the dimension items are shared.
			List<SingleColumn> rightSelectItems = selectItems.stream()
					.filter(item -> !finalLeftSelectItems.contains(item)).collect(Collectors.toList());

			/**
			 * 右树where中包含当前度量时使用inner join，否则使用full join
			 */
			JoinNode.Type joinType = JoinNode.Type.FULL;
			boolean hasMeFilter = false;
			if (whereExpression != null) {
				hasMeFilter = ExpressionUtils.extractLogicalColumns(logicalTable, whereExpression).stream()
						.anyMatch(logicalColumn1 -> logicalColumn1 == logicalColumn);
			}
			// For example, with where stock > 10, the right tree for stock filters on stock and
			// the join is INNER. Without that filter it is FULL, so unmatched rows from either
			// side are kept.
			joinType = hasMeFilter ? JoinNode.Type.INNER : JoinNode.Type.FULL;

			// Both sides join on the same dimension column list. The nested JoinNode becomes the
			// left tree for the next measure.
			leftNode = new JoinNode(joinType, leftNode, rightNode, leftSelectItems, rightSelectItems, onList, onList, null);
			// The left list is copied before growing, because the JoinNode just built holds the
			// previous list.
			leftSelectItems = new ArrayList<>(leftSelectItems);
			leftSelectItems.addAll(rightSelectItems);
		}

		// Only terms that mix more than one target measure stay for the final node; all other
		// terms were pushed into the subtrees.
		Expression remainedWhereExpression = ExpressionUtils.createWhereExpression(new ArrayList<>(remainedWhereExpressionSet));
		/**
		 * 最终查询结构：原始选择项、剩余where项、排序和限制
		 */
		QueryStruct finalQueryStruct = new QueryStruct(queryStruct.getSelectItems(), remainedWhereExpression,
				queryStruct.getOrderBySortItems(), queryStruct.getLimit(), queryStruct.getTableName());

		// The final node restores the original select items, order by and limit on top of the join
		// tree.
		return new FinalNode(leftNode, finalQueryStruct);
	}
}

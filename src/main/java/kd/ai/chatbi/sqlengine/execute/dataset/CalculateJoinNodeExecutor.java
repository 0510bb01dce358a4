/*
 * Adds computed columns to a query result by running extra queries against the same physical table
 * and left-joining their rows onto the first child dataset. execute0 finds the default date column
 * among the root select items and scans the child for its min and max date values. It then passes
 * the dataset through joinRight once per right part, and each pass appends that part's calculated
 * fields. joinRight either builds change values against a date-shifted query or hands off to the
 * proportion path, which splits on whether the dimension argument is a date. The three nested
 * rewriters share one pattern: the first matching predicate is replaced and flagged in rewrited,
 * later matches become true, and callers check the flag afterwards.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.Calculate;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.datamodel.ProportionArgument;
import kd.ai.chatbi.sqlengine.datamodel.ProportionFunctionArguments;
import kd.ai.chatbi.sqlengine.datamodel.ProportionParser;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.InnerOptimizeExecutors;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit.CalculateJoinNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit.CalculateJoinRightPart;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit.CalculateJoinRootPart;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.TimeLiteral;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.AggUtil;

/**
 * Builds its result from the first child dataset only; any further children passed to execute0 are
 * never read.
 */
public class CalculateJoinNodeExecutor  extends AbstractNodeDataSetExecutor<CalculateJoinNode>{

	@Override
	public DataSet execute0(CalculateJoinNode node, List<DataSet> children, QueryContext queryContext) {
		CalculateJoinRootPart rootPart = node.getRootPart();
		List<CalculateJoinRightPart> rightParts = node.getRightParts();
		LogicalTable logicalTable = queryContext.getLogicalTable();
		PhysicalTable physicalTable = node.getPhysicalTable();

		LogicalColumn dateLogicalColumn = null;
		SingleColumn dateSingleColumn = null;
		// Only plain Identifier select items are considered, and the first one whose logical
		// column is the default date wins; computed expressions are skipped even if they reference
		// the date.
		for (SingleColumn singleColumn : rootPart.getAllSelectItems()) {
			if (!(singleColumn.getExpression() instanceof Identifier)) {
				continue;
			}
			String columnName = singleColumn.getExpression().toString();
			LogicalColumn logicalColumn = logicalTable.getColumn(columnName);
			if (logicalColumn != null && logicalColumn.isDefaultDate()) {
				dateLogicalColumn = logicalColumn;
				dateSingleColumn = singleColumn;
				break;
			}
		}
		if (dateLogicalColumn == null) {
			throw new SqlEngineException("fatal error, no date column found.");
		}
		// The dataset fields carry the select item's alias when one exists, so the date is read by
		// alias rather than by column name.
		String dateSingleFieldName = dateSingleColumn.getAliasOrExpression().toString();
		// try to calculate max min date value
		DataSet dataSet = children.get(0);
		MaxMinDateValue maxMinDateValue = new MaxMinDateValue(null, null);
		// The scan iterates a copy inside try-with-resources, so the copy is closed and the
		// original dataset can still be consumed by the joins below.
		try (DataSet copiedDataSet = dataSet.copy()) {
			for (Row row : copiedDataSet) {
				Object dateValue = row.get(dateSingleFieldName);
				maxMinDateValue.append(dateValue);
			}
		}
		// A null max after the scan is treated as no data: every right query is skipped and the
		// child comes back with one null field per calculated select item.
		if (maxMinDateValue.maxValue == null) { // no data found
			dataSet = newEmptyDataSet(dataSet, rightParts);
			return dataSet;
		}

		// Each right part receives the previous part's output, so calculated fields accumulate;
		// joinRight reassigns only its own parameter, so every part starts from this same range
		// object.
		for (CalculateJoinRightPart rightPart : rightParts) {
			dataSet = joinRight(queryContext, physicalTable, dataSet, rootPart, rightPart, maxMinDateValue, dateLogicalColumn);
		}
		List<Expression> whereExpressions = node.getCalculatedWhereExpressionTerms();
		if (whereExpressions != null && whereExpressions.size() > 0) {
			// The terms are applied only after all joins because they may reference calculated
			// fields; for example ["a > 1", "b < 2"] becomes the filter "a > 1 AND b < 2".
			String where = Joiner.on(" AND ").join(whereExpressions);
			dataSet = dataSet.where(where);
		}
		List<Object> finalProjectColumns = node.getFinalProjectColumnNames();
		String[] finalSelects = new String[node.getFinalProjectColumnNames().size()];
		for (int i = 0; i < finalSelects.length; i++) {
			// String entries are used as given; a SingleColumn becomes "expr AS alias" and must
			// carry an alias, or the Optional get throws NoSuchElementException.
			if (finalProjectColumns.get(i) instanceof String) {
				finalSelects[i] = (String) finalProjectColumns.get(i);
			} else if (finalProjectColumns.get(i) instanceof SingleColumn) {
				SingleColumn sc = (SingleColumn) finalProjectColumns.get(i);
				finalSelects[i] = sc.getExpression().toString() + " AS " + sc.getAlias().get().toString();
			}
		}
		dataSet = dataSet.select(finalSelects);
		List<SortItem> orderBySortItems = node.getFinalOrderByItems();
		if (orderBySortItems != null && !orderBySortItems.isEmpty()) {
			String[] orderByStrings = new String[orderBySortItems.size()];
			for (int i = 0; i < orderBySortItems.size(); i++) {
				// Each sort item is rendered back to SQL text, because the dataset orderBy takes
				// strings.
				orderByStrings[i] = orderBySortItems.get(i).toSql();
			}
			dataSet = dataSet.orderBy(orderByStrings);
		}
		return dataSet;
	}

	/**
	 * Uses the alias-or-expression of every calculated select item in every right part, so the
	 * empty result still carries the calculated field names.
	 */
	private DataSet newEmptyDataSet(DataSet dataSet, List<CalculateJoinRightPart> rightParts) {
		List<String> nullFieldNames = new ArrayList<>();
		for (CalculateJoinRightPart rightPart : rightParts) {
			for (SingleColumn singleColumn : rightPart.getCalculateSelectItems()) {
				nullFieldNames.add(singleColumn.getAliasOrExpression().toString());
			}
		}
		return dataSet.addNullField(nullFieldNames.toArray(new String[nullFieldNames.size()]));
	}

	private DataSet joinRightProportion(QueryContext queryContext, PhysicalTable physicalTable, DataSet dataSet,
			CalculateJoinRootPart rootPart, CalculateJoinRightPart rightPart, LogicalColumn dateLogicalColumn, MaxMinDateValue maxMinDateValue) {
		// Handles each proportion column in turn; every call returns a new dataset, and the next
		// column is joined onto it.
		List<LogicalColumn> calculateColumnList = rightPart.getCalculateLogicalColumns();
		List<ProportionFunctionArguments> pfArguments = new ArrayList<>(calculateColumnList.size());
		for(int i = 0;i < calculateColumnList.size();i++) {
			LogicalColumn calculateColumn = calculateColumnList.get(i);
			// Every calculate column here must have a Calculate definition, or the Optional get
			// throws.
			Calculate calculate = calculateColumn.getCalculate().get();
			String function = calculate.getFunction();
			ProportionFunctionArguments proportionFunctionArguments = ProportionParser.parse(calculate.getArguments());
			
			pfArguments.add(proportionFunctionArguments);
			ProportionFunctionArguments arguments = pfArguments.get(i);
			
			String valueColumnName = arguments.getValueColumn();
			List<ProportionArgument> dimensionArguments = arguments.getDimensionArguments();
			// Exactly one dimension argument is accepted; both zero and more than one throw.
			if (dimensionArguments.size() != 1) {
				throw new SqlEngineException("only one dimension argument for proportion function is allowed.");
			}
			ProportionArgument dimensionArgument = dimensionArguments.get(0);
			if (dimensionArgument.isDateDimension(queryContext.getLogicalTable())) {
				// When more than one column is computed, a copy of the current dataset is handed
				// on instead of the dataset itself.
				dataSet = joinRightForDateProportion(queryContext, physicalTable, calculateColumnList.size() > 1? dataSet.copy():dataSet, rootPart, rightPart, calculateColumn, function, valueColumnName, dimensionArgument, maxMinDateValue);
			} else {
				dataSet = joinRightForNotDateWithMemberProportion(queryContext, physicalTable, calculateColumnList.size() > 1? dataSet.copy():dataSet, rootPart, rightPart, calculateColumn,function, valueColumnName, dimensionArgument);
			}
		}
		return dataSet;
	}

	private DataSet joinRightForNotDateWithMemberProportion(QueryContext queryContext, PhysicalTable physicalTable,
			DataSet dataSet, CalculateJoinRootPart rootPart, CalculateJoinRightPart rightPart, LogicalColumn calculateColumn, String function, String valueColumnName,
			ProportionArgument dimensionArgument) {
		// With no member, createExpression returns true, so the right query is not narrowed to any
		// dimension value.
		String member = dimensionArgument.getMember().orElse(null);
		String dimensionColumnName = dimensionArgument.getColumnName();
		LogicalColumn dimensionColumn = queryContext.getLogicalTable().getColumn(dimensionColumnName);
		if (dimensionColumn == null) {
			throw new SqlEngineException(String.format("Dimension %s column not found in logical table.", dimensionColumnName));
		}
		LogicalColumn valueColumn = queryContext.getLogicalTable().getColumn(valueColumnName);
		if (valueColumn == null) {
			throw new SqlEngineException(String.format("Value %s column not found in logical table.", valueColumnName));
		}

		String dimensionFieldNameInDataSet = null;
		String valueFieldNameInDataSet = null;
		// Matches root select items by exact expression text. Because of the else-if, a dimension
		// that is also the value column never sets the value field, and the check below throws.
		for (SingleColumn singleColumn : rootPart.getAllSelectItems()) {
			String columnName = singleColumn.getExpression().toString();
			if (columnName.equals(dimensionColumnName)) {
				dimensionFieldNameInDataSet = singleColumn.getAliasOrExpression().toString();
			} else if (columnName.equals(valueColumnName)) {
				valueFieldNameInDataSet = singleColumn.getAliasOrExpression().toString();
			}
		}
		if (dimensionFieldNameInDataSet == null) {
			throw new SqlEngineException(String.format("No proportion dimension field %s found in dataset.", dimensionColumnName));
		}
		if (valueFieldNameInDataSet == null) {
			throw new SqlEngineException(String.format("No proportion value field %s found in dataset.", valueColumnName));
		}
		// construct right query struct
		QueryStruct rootQueryStruct = rootPart.getQueryStruct();
		Expression whereExpression = rootQueryStruct.getWhereExpression();
		// restrict the dimension column in where expression to the given member
		DimensionMemberRewriter rewriter = new DimensionMemberRewriter(dimensionColumn, member);
		whereExpression = ExpressionTreeRewriter.rewriteWith(rewriter, whereExpression);
		// The root where has no condition on the dimension, so the member condition is ANDed on
		// instead.
		if (!rewriter.rewrited) {
			whereExpression = new LogicalExpression(LogicalExpression.Operator.AND, whereExpression, rewriter.createExpression(member));
		}
		whereExpression = ExpressionUtils.trimTrueLiteral(whereExpression);

		// construct all select items
		List<SingleColumn> rightAllSelectItems = new ArrayList<>();
		// The proportion dimension is left out of the right select items and join keys, so each
		// left row pairs with the right row that matches only on the other dimensions.
		rightPart.getDimensionSingleColumns().forEach(singleColumn -> {
			if (!singleColumn.getExpression().toString().equals(dimensionColumnName)) {
				rightAllSelectItems.add(singleColumn);
			}
		});
		SingleColumn valueSelectItem = new SingleColumn(new Identifier(valueColumnName));
		rightAllSelectItems.add(valueSelectItem);
		// Only the select items and the where clause differ from the root query; ordering, limit,
		// table, group by and having are all reused.
		QueryStruct rightQueryStruct = new QueryStruct(rightAllSelectItems, whereExpression, rootQueryStruct.getOrderBySortItems(),
				rootQueryStruct.getLimit(), rootQueryStruct.getTableName(), rootQueryStruct.getGroupBy(), rootQueryStruct.getHavingExpression());
		LogicalSplitNode rightNode = new LogicalSplitNode(queryContext, physicalTable, rightQueryStruct);
		DataSet rightDataSet = InnerOptimizeExecutors.execute(rightNode, queryContext);
		
		// A left join keeps every original row; a row with no right match gets a null right value,
		// which the divide expression below turns into null.
		JoinDataSet joinDataSet  = dataSet.join(rightDataSet, JoinType.LEFT);
		for (SingleColumn singleColumn : rightPart.getDimensionSingleColumns()) {
			if (!(singleColumn.getExpression().toString().equalsIgnoreCase(dimensionColumnName))) {
				String alias = singleColumn.getAliasOrExpression().toString();
				joinDataSet = joinDataSet.on(alias, alias);
			}
		}
		// valueAlias names the output field: the first calculated select item whose expression is
		// this calculate column's name.
		String valueAlias = rightPart.getCalculateSelectItems().stream().
		filter(singleColumn -> singleColumn.getExpression().toString().equals(calculateColumn.getName()))
		.map(SingleColumn::getAliasOrExpression)
		.map(Expression::toString)
		.findFirst()
		.orElse(null);
		String rightFieldName = valueColumnName + " as " + valueAlias;
		String[] leftFieldNames = dataSet.getRowMeta().getFieldNames();
		// The right value is first selected under valueAlias, so the divide step below can refer
		// to it by that name and then replace it under the same alias.
		joinDataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{rightFieldName});
		dataSet = joinDataSet.finish();
		// Functions ending in "_v" keep the raw right value; every other function replaces it with
		// the left value divided by it.
		if (!function.endsWith("_v")) {
			String[] finalFieldName = new String[leftFieldNames.length + 1];
			System.arraycopy(leftFieldNames, 0, finalFieldName, 0, leftFieldNames.length);
			// A non-aggregated STRING value column has no meaningful ratio, so the field is
			// emitted as null.
			if (valueColumn.getAggregationType() == AggregateType.NO && valueColumn.getType().equals("STRING")) {
				String algoExpr = "null as " + valueAlias;
				finalFieldName[leftFieldNames.length] = algoExpr;
			} else {
				finalFieldName[leftFieldNames.length] = createDivideExpressionForProportion(valueFieldNameInDataSet, valueAlias) + " as " + valueAlias;
			}
			dataSet = dataSet.select(finalFieldName);
		}
		return dataSet;
	}

	/**
	 * Builds a guarded ratio, e.g. left 30 and right 120 give 30/120 = 0.25, while a right value
	 * that is null or 0 yields null instead of a division error.
	 */
	private String createDivideExpressionForProportion(String left, String right) {
		return "(case when " + right + " is null or " + right + "=0 then null else " + left + "/" + right + " end)";
	}

	private DataSet joinRightForDateProportion(QueryContext queryContext, PhysicalTable physicalTable, DataSet dataSet,
			CalculateJoinRootPart rootPart, CalculateJoinRightPart rightPart, LogicalColumn calculateColumn, String function, String valueColumnName,
			ProportionArgument dimensionArgument, MaxMinDateValue maxMinDateValue) {
		// For a date dimension the argument's member holds the date level, and DateValueConverter
		// uses it to map each date to a group value.
		String level = dimensionArgument.getMember().orElse(null);
		if (level == null) {
			throw new SqlEngineException(String.format("Date level property required in proportion function %s like 'Date[YEAR]'.", function));
		}
		String dimensionColumnName = dimensionArgument.getColumnName();
		LogicalColumn dimensionColumn = queryContext.getLogicalTable().getColumn(dimensionColumnName);
		if (dimensionColumn == null) {
			throw new SqlEngineException(String.format("Dimension %s column not found in logical table.", dimensionColumnName));
		}
		LogicalColumn valueColumn = queryContext.getLogicalTable().getColumn(valueColumnName);
		if (valueColumn == null) {
			throw new SqlEngineException(String.format("Value %s column not found in logical table.", valueColumnName));
		}

		String dimensionFieldNameInDataSet = null;
		String valueFieldNameInDataSet = null;
		for (SingleColumn singleColumn : rootPart.getAllSelectItems()) {
			String columnName = singleColumn.getExpression().toString();
			if (columnName.equals(dimensionColumnName)) {
				dimensionFieldNameInDataSet = singleColumn.getAliasOrExpression().toString();
			} else if (columnName.equals(valueColumnName)) {
				valueFieldNameInDataSet = singleColumn.getAliasOrExpression().toString();
			}
		}
		if (dimensionFieldNameInDataSet == null) {
			throw new SqlEngineException(String.format("No proportion dimension field %s found in dataset.", dimensionColumnName));
		}
		if (valueFieldNameInDataSet == null) {
			throw new SqlEngineException(String.format("No proportion value field %s found in dataset.", valueColumnName));
		}

		// Both fields must exist in the row meta, since the map functions read the date by name
		// and the ratio reads the value field.
		Field dateField = dataSet.getRowMeta().getField(dimensionFieldNameInDataSet);
		if (dateField == null) {
			throw new SqlEngineException(String.format("No proportion dimension field %s found in dataset.", dimensionColumnName));
		}
		Field valueField = dataSet.getRowMeta().getField(valueFieldNameInDataSet);
		if (valueField == null) {
			throw new SqlEngineException(String.format("No proportion value field %s found in dataset.", valueColumnName));
		}

		// Add date group value field to left and right dataset
		String dataGroupFieldName = dimensionFieldNameInDataSet + "_dategroup";
		Field dataGroupField = new Field(dataGroupFieldName, DataType.StringType);
		// add dateGroupValue
		List<Field> addDateGroupDataSetFields = new ArrayList<>(dataSet.getRowMeta().getFieldCount());
		for (Field field : dataSet.getRowMeta().getFields()) {
			addDateGroupDataSetFields.add(field);
		}
		addDateGroupDataSetFields.add(dataGroupField);
		RowMeta addDateGroupDataSetRowMeta = new RowMeta(addDateGroupDataSetFields.toArray(new Field[addDateGroupDataSetFields.size()]));
		
		// convert left dataset
		String dateFieldName = dimensionFieldNameInDataSet;
		HashSet<String> groupDateValueSet = new HashSet<>();
		// One converter serves the scan and both map functions, so left and right dates are mapped
		// to group values in the same way.
		DateValueConverter converter = new DateValueConverter(level);
		// Iterating a copy, closed here, leaves the dataset available for the map below.
		try (DataSet copiedDataSet = dataSet.copy()) {
			for (Row row : copiedDataSet) {
				Object dateValue = row.get(dateFieldName);
				// Null dates add no group value; if every left date is null the set stays empty
				// and DateValueGroupRewriter.createExpression throws.
				if (dateValue != null) {
					String groupDateValue = converter.convert(dateValue);
					groupDateValueSet.add(groupDateValue);
				}
			}
		}
		// Appends the group value as the last column and leaves it null when the row's date is
		// null; the result row meta is the left meta plus the group field.
		DataSet leftDataSet = dataSet.map(new MapFunction() {
			@Override
			public Object[] map(Row row) {
				Object[] values = new Object[row.size() + 1];
				for (int i = 0; i < values.length - 1; i++) {
					values[i] = row.get(i);
				}
				Object dateValue = row.get(dateFieldName);
				if (dateValue == null) {
					return values;
				}
				String groupDateValue = converter.convert(dateValue);
				values[values.length - 1] = groupDateValue;
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return addDateGroupDataSetRowMeta;
			}
		});
		
		// construct right query struct
		QueryStruct rootQueryStruct = rootPart.getQueryStruct();
		Expression whereExpression = rootQueryStruct.getWhereExpression();
		// replace the date column condition in where expression with the group date values of the left dataset
		DateValueGroupRewriter rewriter = new DateValueGroupRewriter(queryContext, dimensionColumn, groupDateValueSet);
		whereExpression = ExpressionTreeRewriter.rewriteWith(rewriter, whereExpression);
		// The root where holds no date condition, so the group-value condition is ANDed onto it.
		if (!rewriter.rewrited) {
			whereExpression = new LogicalExpression(LogicalExpression.Operator.AND, whereExpression, rewriter.createExpression());
		}
		whereExpression = ExpressionUtils.trimTrueLiteral(whereExpression);

		// construct all select items
		List<SingleColumn> rightAllSelectItems = new ArrayList<>();
		// Unlike the member path, every dimension column, the date included, goes into the right
		// query, because the right map needs each row's date to compute its group.
		rightPart.getDimensionSingleColumns().forEach(singleColumn -> {
			rightAllSelectItems.add(singleColumn);
		});
		SingleColumn valueSelectItem = new SingleColumn(new Identifier(valueColumnName));
		rightAllSelectItems.add(valueSelectItem);
		QueryStruct rightQueryStruct = new QueryStruct(rightAllSelectItems, whereExpression, rootQueryStruct.getOrderBySortItems(),
				rootQueryStruct.getLimit(), rootQueryStruct.getTableName(), rootQueryStruct.getGroupBy(), rootQueryStruct.getHavingExpression());
		LogicalSplitNode rightNode = new LogicalSplitNode(queryContext, physicalTable, rightQueryStruct);
		DataSet rightDataSet = InnerOptimizeExecutors.execute(rightNode, queryContext);
		
		// convert right dataset
		addDateGroupDataSetFields = new ArrayList<>(rightDataSet.getRowMeta().getFieldCount());
		for (Field field : rightDataSet.getRowMeta().getFields()) {
			addDateGroupDataSetFields.add(field);
		}
		addDateGroupDataSetFields.add(dataGroupField);
		RowMeta rightAddDateGroupDataSetRowMeta = new RowMeta(addDateGroupDataSetFields.toArray(new Field[addDateGroupDataSetFields.size()]));
		rightDataSet = rightDataSet.map(new MapFunction() {
			@Override
			public Object[] map(Row row) {
				Object[] values = new Object[row.size() + 1];
				for (int i = 0; i < values.length - 1; i++) {
					values[i] = row.get(i);
				}
				// Reads the date by the left alias; this works because the right select items come
				// from the same dimension columns and so carry the same aliases.
				Object dateValue = row.get(dateFieldName);
				if (dateValue == null) {
					return values;
				}
				String groupDateValue = converter.convert(dateValue);
				values[values.length - 1] = groupDateValue;
				groupDateValueSet.add(groupDateValue);
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return rightAddDateGroupDataSetRowMeta;
			}
		});
		
		// group right dataset
		List<String> groupFields = new ArrayList<>();
		for (SingleColumn singleColumn : rightPart.getDimensionSingleColumns()) {
			String alias = singleColumn.getAliasOrExpression().toString();
			if (!alias.equals(dimensionFieldNameInDataSet)) {
				groupFields.add(alias);
			}
		}
		groupFields.add(dataGroupFieldName);
		// newFields lists the group fields in order and ends with the value field, and reduce
		// relies on that layout.
		final Field[] newFields = new Field[groupFields.size() + 1];
		for (int i = 0; i < groupFields.size(); i++) {
			newFields[i] = rightDataSet.getRowMeta().getField(groupFields.get(i));
		}
		newFields[groupFields.size()] = rightDataSet.getRowMeta().getField(valueColumnName);
		final RowMeta newRowMeta = new RowMeta(newFields);
		GroupbyDataSet groupbyDataSet = rightDataSet.groupBy(groupFields.toArray(new String[groupFields.size()]));
		// Sums the value over each group, starting from 0 with AggUtil.add, e.g. two rows of 10
		// and 20 in one group give 30; the key fields are copied once from the first row.
		rightDataSet = groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {
			@Override
			public RowMeta getResultRowMeta() {
				return newRowMeta;
			}

			@Override
			public void reduce(Iterator<Row> iterator, Collector collector) {
				int fieldCount = newRowMeta.getFieldCount();
				Object[] values = new Object[fieldCount];
				Object aggValue = 0;
				boolean first = true;
				while (iterator.hasNext()) {
					Row row = iterator.next();
					if (first) {
						first = false;
						for (int i = 0; i < fieldCount - 1; i++) {
							values[i] = row.get(newFields[i].getAlias());
						}
					}
					Object value = row.get(newFields[fieldCount - 1].getAlias());
					aggValue = AggUtil.add(aggValue, value);
				}
				values[fieldCount - 1] = aggValue;
				collector.collect(values);
			}
		});
		
		// join dataSet
		JoinDataSet joinDataSet  = leftDataSet.join(rightDataSet, JoinType.LEFT);
		for (int i = 0;i < newFields.length - 1;i++) {
			String alias = newFields[i].getAlias();
			joinDataSet = joinDataSet.on(alias, alias);
		}
		String valueAlias = rightPart.getCalculateSelectItems().stream().
				filter(singleColumn -> singleColumn.getExpression().toString().equals(calculateColumn.getName()))
				.map(SingleColumn::getAliasOrExpression)
				.map(Expression::toString)
				.findFirst()
				.orElse(null);
		String rightFieldName = valueColumnName + " as " + valueAlias;
		// The group field is dropped from the names used in the final select, so the helper column
		// does not reach the output.
		List<String> leftFieldNameList = new ArrayList<>();
		for (String fieldName : leftDataSet.getRowMeta().getFieldNames()) {
			if (!fieldName.equals(dataGroupFieldName)) {
				leftFieldNameList.add(fieldName);
			}
		}
		String[] leftFieldNames = leftFieldNameList.toArray(new String[leftFieldNameList.size()]);
		// Selects the original dataset's field names, which predate the group field, so the helper
		// column is not carried through the join.
		joinDataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{rightFieldName});
		dataSet = joinDataSet.finish();
		// Same rule as the member path: "_v" keeps the raw right value, a non-aggregated STRING
		// value gives null, and any other function gives the guarded ratio.
		if (!function.endsWith("_v")) {
			String[] finalFieldName = new String[leftFieldNames.length + 1];
			System.arraycopy(leftFieldNames, 0, finalFieldName, 0, leftFieldNames.length);
			if (valueColumn.getAggregationType() == AggregateType.NO && valueColumn.getType().equals("STRING")) {
				String algoExpr = "null as " + valueAlias;
				finalFieldName[leftFieldNames.length] = algoExpr;
			} else {
				finalFieldName[leftFieldNames.length] = createDivideExpressionForProportion(valueFieldNameInDataSet, valueAlias) + " as " + valueAlias;
			}
			dataSet = dataSet.select(finalFieldName);
		}
		return dataSet;
	}


	/**
	 * Runs one right part. Proportion types are handed off. Otherwise the date range is changed
	 * according to the type, the right query is built over it, its dates are shifted back, and the
	 * result is left-joined with change expressions.
	 */
	private DataSet joinRight(QueryContext queryContext, PhysicalTable physicalTable, DataSet dataSet, CalculateJoinRootPart rootPart,
			CalculateJoinRightPart rightPart, MaxMinDateValue maxMinDateValue, LogicalColumn dateLogicalColumn) {
		QueryStruct rootQueryStruct = rootPart.getQueryStruct();
		// The date column's physical format decides between compact and dashed patterns at the
		// month and day levels.
		PhysicalColumn physicalColumn = DataModelUtils.getMappingPhysicalColumnForLogicalColumn(queryContext.getDataModel(), dateLogicalColumn, physicalTable);
		String physicalDateFormat = physicalColumn.getDateFormat();
		String dateFormat = null;
		// Example: at MONTH a physical format "yyyyMMdd" lowercases to "yyyymmdd", starts with
		// "yyyymm" and gives "yyyyMM"; at DAY only an exact "yyyymmdd" gives "yyyyMMdd", anything
		// else gives "yyyy-MM-dd". Unlisted levels leave the format null.
		switch (queryContext.getQueryAggLevel()) {
			case YEAR: dateFormat = "yyyy"; break;
			case MONTH: 
				if (physicalDateFormat != null && physicalDateFormat.toLowerCase().startsWith("yyyymm")) {
					dateFormat = "yyyyMM"; 
				} else {
					dateFormat = "yyyy-MM";
				}
				break;
			case DAY:
				if (physicalDateFormat != null && physicalDateFormat.toLowerCase().equals("yyyymmdd")) {
					dateFormat = "yyyyMMdd"; 
				} else {
					dateFormat = "yyyy-MM-dd"; 
				}
				break;
			case QUARTER: dateFormat = "yyyy-Qn"; break;
			case HALF_YEAR: dateFormat = "yyyy-Hn"; break;
			default: break;
		}
		String rightType = rightPart.getType();
		// The substring checks run in order, so a type containing "proportion" is always routed to
		// the proportion path before any other keyword is tested.
		if (rightType.contains("proportion")) {
			return joinRightProportion(queryContext, physicalTable, dataSet, rootPart, rightPart, dateLogicalColumn, maxMinDateValue);
		} else if (rightType.contains("yoy")) {
			maxMinDateValue = maxMinDateValue.yoy(dateFormat);
		} else if (rightType.contains("mom")) {
			maxMinDateValue = maxMinDateValue.mom(dateFormat);
		} else if (rightType.contains("qoq")) {
			maxMinDateValue = maxMinDateValue.qoq(dateFormat);
		} else if (rightType.contains("hoh")) {
			maxMinDateValue = maxMinDateValue.hoh(dateFormat);
		} else {
			throw new SqlEngineException("Not support right type: " + rightType);
		}
		// construct right query struct
		Expression whereExpression = rootQueryStruct.getWhereExpression();
		// find the date column in where expression, to replace the expression to max min date value
		MaxMinDateValueRewriter maxMinDateValueRewriter = new MaxMinDateValueRewriter(queryContext, dateLogicalColumn, maxMinDateValue);
		whereExpression = ExpressionTreeRewriter.rewriteWith(maxMinDateValueRewriter, whereExpression);
		// Unlike the proportion paths, which append a condition, this path needs a date predicate
		// already in the root where and throws without one.
		if (!maxMinDateValueRewriter.rewrited) {
			throw new SqlEngineException("fatal error: date not rewritten.");
		}
		whereExpression = ExpressionUtils.trimTrueLiteral(whereExpression);
		final List<Expression> remainderExpressions = new ArrayList<>();
		final List<LogicalColumn> remainderLogicalColumns = new ArrayList<>();
		// find all where items that contains calculateColumns
		whereExpression = ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter<Void>() {
			@Override
			protected Expression rewriteExpression(Expression node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
				if (node instanceof LogicalExpression) {
					// trimTrueLiteral has already run above, so the true literals added by this
					// rewrite stay in the right query's where expression.
					return treeRewriter.defaultRewrite(node, context);
				}
				List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(queryContext.getLogicalTable(), node);
				boolean hasCalculate = logicalColumns.stream().anyMatch(LogicalColumn::isCalculatedFunctionColumn);
				if (hasCalculate) {
					remainderExpressions.add(node);
					remainderLogicalColumns.addAll(logicalColumns);
					return new BooleanLiteral("true");
				}
				return node;
			}
		}, whereExpression);

		// construct all select items
		List<SingleColumn> rightAllSelectItems = new ArrayList<>(8);
		rightAllSelectItems.addAll(rightPart.getDimensionSingleColumns());
		Map<SingleColumn, LogicalColumn> selectItem2MappingLogicalColumnMap = new HashMap<>(8);
		HashSet<String> duplicateColumnNames = new HashSet<>(4);
		for (int i = 0; i < rightPart.getCalculateLogicalColumns().size(); i++) {
			SingleColumn calculateSelectItem = rightPart.getCalculateSelectItems().get(i);
			LogicalColumn mappingLogicalColumn = rightPart.getCalculateMappingLogicalColumns().get(i);
			// Every calculated item keeps its own map entry even when its mapping column was
			// already selected, so each still finds its source column later.
			selectItem2MappingLogicalColumnMap.put(calculateSelectItem, mappingLogicalColumn);
			if (duplicateColumnNames.add(mappingLogicalColumn.getName())) {
				SingleColumn singleColumn = new SingleColumn(new Identifier(mappingLogicalColumn.getName()));
				rightAllSelectItems.add(singleColumn);
			}
		}
		QueryStruct rightQueryStruct = new QueryStruct(rightAllSelectItems, whereExpression, rootQueryStruct.getOrderBySortItems(),
				rootQueryStruct.getLimit(), rootQueryStruct.getTableName(), rootQueryStruct.getGroupBy(), rootQueryStruct.getHavingExpression());
		LogicalSplitNode rightNode = new LogicalSplitNode(queryContext, physicalTable, rightQueryStruct);
		DataSet rightDataSet = InnerOptimizeExecutors.execute(rightNode, queryContext);
		// shift the date values of the right dataset so they line up with the left dataset
		rightDataSet = modifyDataSetDateValue(rightDataSet, rightType, dateLogicalColumn.getName());
		JoinDataSet joinDataSet  = dataSet.join(rightDataSet, JoinType.LEFT);
		for (SingleColumn dimensionSingleColumn : rightPart.getDimensionSingleColumns()) {
			String fieldName = dimensionSingleColumn.getAliasOrExpression().toString();
			joinDataSet = joinDataSet.on(fieldName, fieldName);
		}
		// Every left field is kept, and the calculated fields are appended after them.
		List<String> selectList = new ArrayList<>(dataSet.getRowMeta().getFieldCount());
		for (Field field : dataSet.getRowMeta().getFields()) {
			selectList.add(field.getAlias());
		}
		for (SingleColumn selectItem : rightPart.getCalculateSelectItems()) {
			LogicalColumn mappingLogicalColumn = selectItem2MappingLogicalColumnMap.get(selectItem);
			if (mappingLogicalColumn.getAggregationType() == AggregateType.NO && mappingLogicalColumn.getType().equals("STRING")) {
				// when aggregation is NO and data type is STRING, give a empty field in right data set.
				String algoExpr = "null as " + selectItem.getAliasOrExpression().toString();
				selectList.add(algoExpr);
				continue;
			}
			// The right side refers to the raw mapping column, and the left side refers to the
			// alias of the root select item paired with this calculated item.
			String rightFieldName = "right." + mappingLogicalColumn.getName();
			SingleColumn leftMappingSelectIterm = rootPart.getCalculatedSeletItemPairMap().get(selectItem);
			String leftFieldName = "left." + leftMappingSelectIterm.getAliasOrExpression().toString();
			// The function name is looked up by the calculated item's alias as a logical column
			// name, whose Calculate must be present.
			String function = queryContext.getLogicalTable().getColumn(selectItem.getAliasOrExpression().toString()).getCalculate().get().getFunction();
			String algoExpr = createAlgoCalculateExpr(function, leftFieldName, rightFieldName);
			String alias = selectItem.getAliasOrExpression().toString();
			algoExpr = algoExpr + " as " + alias;
			selectList.add(algoExpr);
		}
		joinDataSet = joinDataSet.select(selectList.toArray(new String[selectList.size()]));
		dataSet = joinDataSet.finish();
		return dataSet;
	}

	/**
	 * With left 120 and right 100, "_v" gives 100, "_delta" gives 120-100 = 20, and any other name
	 * gives (120-100)/100 = 0.2, or null when right is null or 0.
	 */
	private String createAlgoCalculateExpr(String function, String leftFieldName, String rightFieldName) {
		// The check uses contains, so any function name holding one of the four keywords passes,
		// and its suffix alone picks the expression.
		if (!(function.contains("yoy") || function.contains("mom") || function.contains("qoq") || function.contains("hoh"))) {
			throw new SqlEngineException("Not support function type: " + function);
		}
		if (function.endsWith("_v")) {
			return rightFieldName;
		} else if (function.endsWith("_delta")) {
			return leftFieldName + "-" + rightFieldName;
		} else {
			// _yoy, _mom, _qoq, _hoh
			return "(case when " + rightFieldName + " is null or " + rightFieldName + "=0 then null else (" + leftFieldName + "-" + rightFieldName + ")/" + rightFieldName + " end)";
		}
	}

	// find the date field and shift its value of each row according to the calculate type
	private DataSet modifyDataSetDateValue(DataSet rightDataSet, String type, String dateColumnName) {
		RowMeta rowMeta = rightDataSet.getRowMeta();
		int dateFieldIndex = -1;
		// The alias comparison ignores case and the loop does not stop on a match, so if several
		// fields match, the last one is shifted.
		for (int i = 0;i< rowMeta.getFieldCount();i++) {
			if (dateColumnName.equalsIgnoreCase(rowMeta.getFieldAlias(i))) {
				dateFieldIndex = i;
			}
		}
		if (dateFieldIndex == -1) {
			throw new SqlEngineException(String.format("date column %s not found in right data set.", dateColumnName));
		}
		int dateIndex = dateFieldIndex;
		// Returns the original row meta unchanged, so only the date values differ and the field
		// types stay as the right query produced them.
		return rightDataSet.map(new MapFunction() {
			@Override
			public Object[] map(Row row) {
				Object[] newRow = new Object[row.size()];
				for (int i = 0;i < row.size();i++) {
					Object v = row.get(i);
					if (i == dateIndex) {
						v = modifyDataValue(v, type);
					}
					newRow[i] = v;
				}
				return newRow;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return rowMeta;
			}

			private Object modifyDataValue(Object value, String type) {
				return DateValueAdder.modifyDateValue(value, type);
			}});
	}

	/**
	 * Rewrites a where expression so that the first predicate on the dimension column tests for a
	 * single member.
	 */
	static class DimensionMemberRewriter extends ExpressionRewriter<Void> {
		private final LogicalColumn dimensionLogicalColumn;
		private final String member;
		/**
		 * Read by the enclosing executor after rewriting to decide whether the member condition
		 * still has to be ANDed on.
		 */
		private boolean rewrited;

		DimensionMemberRewriter(LogicalColumn dimensionLogicalColumn, String member) {
			this.dimensionLogicalColumn = dimensionLogicalColumn;
			this.member = member;
		}

		@Override
		public Expression rewriteInPredicate(InPredicate node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
			// An IN predicate matches only when the tested value prints exactly as the dimension
			// column's name.
			boolean matches = isDimension(node.getValue());
			if (matches) {
				// only the first match is replaced by the member condition, later ones become true
				if (!rewrited) {
					rewrited = true;
					return createExpression(this.member);
				} else {
					return createExpression(null);
				}
			}
			return super.rewriteInPredicate(node, context, treeRewriter);
		}

		@Override
		public Expression rewriteComparisonExpression(ComparisonExpression node, Void context,
				ExpressionTreeRewriter<Void> treeRewriter) {
			// Only the left operand is checked, so "dim = 'x'" matches while "'x' = dim" is left
			// unchanged.
			boolean matches = isDimension(node.getLeft());
			if (matches) {
				if (!rewrited) {
					rewrited = true;
					return createExpression(this.member);
				} else {
					return createExpression(null);
				}
			}
			return super.rewriteComparisonExpression(node, context, treeRewriter);
		}

		private boolean isDimension(Expression expression) {
			return expression.toString().equals(dimensionLogicalColumn.getName());
		}

		/**
		 * A null member yields true, which removes the dimension condition instead of replacing
		 * it.
		 */
		Expression createExpression(String member) {
			if (member == null) {
				return new BooleanLiteral("true");
			}

			String type = dimensionLogicalColumn.getType();
			Expression left = new Identifier(dimensionLogicalColumn.getName());
			Expression right = null;
			String value = member;
			// The literal type follows the dimension's logical type, compared case-insensitively,
			// e.g. a "string" column with member East gives dim = StringLiteral(East).
			if (type.equalsIgnoreCase("date")) {
				right = new TimeLiteral(value);
			} else if (type.equalsIgnoreCase("string")) {
				right = new StringLiteral(value);
			} else if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("long")) {
				right = new LongLiteral(value);
			} else if (type.equalsIgnoreCase("decimal")) {
				right = new DecimalLiteral(value);
			} else {
				// Any other type, such as boolean, is rejected with an exception.
				throw new SqlEngineException("Not support dimension data type " + type);
			}
			return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, left, right);
		}
	}

	/**
	 * Replaces the first predicate that touches the default date column with an inclusive range
	 * built from a MaxMinDateValue.
	 */
	static class MaxMinDateValueRewriter extends ExpressionRewriter<Void> {
		private final QueryContext queryContext;
		private final LogicalColumn dateLogicalColumn;
		private final MaxMinDateValue maxMinDateValue;
		boolean rewrited = false;

		MaxMinDateValueRewriter(QueryContext queryContext, LogicalColumn dateLogicalColumn, MaxMinDateValue maxMinDateValue) {
			this.queryContext = queryContext;
			this.dateLogicalColumn = dateLogicalColumn;
			this.maxMinDateValue = maxMinDateValue;
		}

		@Override
		public Expression rewriteInPredicate(InPredicate node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
			boolean isDate = isDate(node.getValue());
			if (isDate) {
				if (!rewrited) {
					rewrited = true;
					return createMaxMinExpression();
				} else {
					return BooleanLiteral.TRUE_LITERAL;
				}
			}
			return super.rewriteInPredicate(node, context, treeRewriter);
		}

		@Override
		public Expression rewriteComparisonExpression(ComparisonExpression node, Void context,
				ExpressionTreeRewriter<Void> treeRewriter) {
			boolean isDate = isDate(node.getLeft());
			if (isDate) {
				if (!rewrited) {
					rewrited = true;
					return createMaxMinExpression();
				} else {
					return BooleanLiteral.TRUE_LITERAL;
				}
			}
			return super.rewriteComparisonExpression(node, context, treeRewriter);
		}

		/**
		 * True when any logical column extracted from the expression is the default date, so a
		 * predicate on a date expression matches too, not just a bare column.
		 */
		private boolean isDate(Expression expression) {
			List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(queryContext.getLogicalTable(), expression);
			return logicalColumns.stream().anyMatch(LogicalColumn::isDefaultDate);
		}

		/**
		 * When the min is a Date, both bounds are formatted as yyyy-MM-dd, and the max is cast to
		 * Date as well; other values are used through their string form.
		 */
		private Expression createMaxMinExpression() {
			Object minValue = maxMinDateValue.minValue;
			Object maxValue = maxMinDateValue.maxValue;
			if (minValue instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				minValue = sdf.format((Date)minValue);
				maxValue = sdf.format((Date)maxValue);
			}
			// Produces "date >= min AND date <= max", so both endpoints of the range are included.
			Expression minExpr = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL,
					new Identifier(dateLogicalColumn.getName()),
					new StringLiteral("'" + minValue + "'"));
			Expression maxExpr = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN_OR_EQUAL,
					new Identifier(dateLogicalColumn.getName()),
					new StringLiteral("'" + maxValue + "'"));
			return new LogicalExpression(LogicalExpression.Operator.AND, minExpr, maxExpr);
		}
	}

	/**
	 * Replaces the first predicate on the default date column with a test against a set of date
	 * group values.
	 */
	static class DateValueGroupRewriter extends ExpressionRewriter<Void> {
		private final QueryContext queryContext;
		private final LogicalColumn dateLogicalColumn;
		/**
		 * Holds the caller's set by reference rather than a copy, so its contents at the time
		 * createExpression runs decide the condition.
		 */
		private final Set<String> dateValueSet;
		boolean rewrited = false;

		DateValueGroupRewriter(QueryContext queryContext, LogicalColumn dateLogicalColumn, HashSet<String> dateValueSet) {
			this.queryContext = queryContext;
			this.dateLogicalColumn = dateLogicalColumn;
			this.dateValueSet = dateValueSet;
		}

		@Override
		public Expression rewriteInPredicate(InPredicate node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
			boolean isDate = isDate(node.getValue());
			if (isDate) {
				if (!rewrited) {
					rewrited = true;
					return createExpression();
				} else {
					return BooleanLiteral.TRUE_LITERAL;
				}
			}
			return super.rewriteInPredicate(node, context, treeRewriter);
		}

		@Override
		public Expression rewriteComparisonExpression(ComparisonExpression node, Void context,
				ExpressionTreeRewriter<Void> treeRewriter) {
			boolean isDate = isDate(node.getLeft());
			if (isDate) {
				if (!rewrited) {
					rewrited = true;
					return createExpression();
				} else {
					return BooleanLiteral.TRUE_LITERAL;
				}
			}
			return super.rewriteComparisonExpression(node, context, treeRewriter);
		}

		private boolean isDate(Expression expression) {
			List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(queryContext.getLogicalTable(), expression);
			return logicalColumns.stream().anyMatch(LogicalColumn::isDefaultDate);
		}

		private Expression createExpression() {
			Expression left = new Identifier(dateLogicalColumn.getName());
			// An empty set would give a condition that matches nothing, so it is rejected with an
			// exception.
			if (dateValueSet.isEmpty()) {
				throw new SqlEngineException("Can't go here.");
			}
			// A single value gives an equality test and several values give an IN list; because
			// the set is a HashSet, the order of the IN list is unspecified.
			if (dateValueSet.size() == 1) {
				return new ComparisonExpression(ComparisonExpression.Operator.EQUAL,
						left,
						new StringLiteral(dateValueSet.iterator().next()));
			} else {
				List<Expression> inList = dateValueSet.stream()
						.map(dateValue -> new StringLiteral(dateValue))
						.collect(Collectors.toList());
				InListExpression inListExpression = new InListExpression(inList);
				return new InPredicate(left, inListExpression);
			}
		}
	}
}

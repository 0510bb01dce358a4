/*
 * Runs one physical query node against the executor registered for its table and returns the
 * result as a DataSet. An executor with FULL capability gets the whole query, with the
 * date-function predicates in WHERE rewritten to ksql; only HAVING is then applied in memory. Any
 * other executor gets a reduced query of raw fields. Its WHERE keeps the non-date conditions plus
 * a date-column range derived from YEAR, MONTH and QUARTER predicates. The date filter,
 * projection, grouping with sum, HAVING, ORDER BY and limit are then evaluated in memory on the
 * DataSet. A visitor gathers the date predicates into a context, and range builders turn them into
 * string comparisons that match the date column's type or format.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.function.ToDatasetFunctionConvertUtil;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.RewriteUtils;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess.DateFunctionToKsqlExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess.DateFunctions;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DefaultExpressionTraversalVisitor;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a PhysicalQueryNode on its own; the children list is not read by this executor.
 */
public class PhysicalQueryNodeExecutor extends AbstractNodeDataSetExecutor<PhysicalQueryNode> {

  private static Logger logger = LoggerFactory.getLogger(PhysicalQueryNodeExecutor.class);

  @Override
  public DataSet execute0(PhysicalQueryNode node, List<DataSet> children, QueryContext queryContext) {
    QueryStruct queryStruct = node.getQueryStruct();
    String physicalTableName = queryStruct.getTableName();
    // Guava's checkNotNull throws NullPointerException, with the table name in the message, when
    // the context has no executor for this table.
    PhysicalSqlExecutor physicalSqlExecutor = Preconditions.checkNotNull(queryContext.getPhysicalSqlExecutor(physicalTableName),
        String.format("physicalSqlExecutor for %s is null", physicalTableName));

    // FULL capability means the executor receives grouping, ordering and the rest of the struct,
    // so only WHERE needs its date functions rewritten beforehand.
    if(physicalSqlExecutor.getCapability()==PhysicalSqlExecutorCapability.FULL) {
      PhysicalTable physicalTable = queryContext.getDataModel().getPhysicalTable(queryStruct.getTableName());
      ExpressionRewriter dateFunctionReplaceExpressionRewriter = new DateFunctionToKsqlExpressionRewriter(physicalTable, queryContext);
      // The rewritten WHERE is set on the copy, so the original WHERE and HAVING are still read
      // from queryStruct afterwards.
      QueryStruct newQueryStruct = queryStruct.copy();
      // Date functions such as year(col) in WHERE are replaced with ksql expressions built for
      // this physical table before the struct is sent to the executor.
      newQueryStruct.setWhereExpression(RewriteUtils.rewriteWhereExpression(physicalTable, queryStruct.getWhereExpression(),
          queryContext.getSqlParser(), dateFunctionReplaceExpressionRewriter));
      logger.info("rewrite querystruct(full capacbility): " + newQueryStruct);
      DataSet result = physicalSqlExecutor.execute(newQueryStruct, queryContext);
      // HAVING is applied to the returned rows in memory by its SQL text.
      if(queryStruct.getHavingExpression()!=null) {
        result = result.where(queryStruct.getHavingExpression().toString());
      }
      return result;
    } else {

      // Non-FULL path: the executor only sees raw fields and a simplified WHERE, and everything
      // else is rebuilt in memory below, in a fixed order.
      SimpleStruct simpleStruct = extractSimpleStruct(queryContext, queryStruct);

      QueryStruct simpleQueryStruct = simpleStruct.queryStruct;
      logger.info("rewrite querystruct(simple capacbility): " + simpleQueryStruct);
      // The pushed query may return rows outside the requested dates, because the date range is a
      // widened superset of the date predicates.
      DataSet dataSet = physicalSqlExecutor.execute(simpleQueryStruct, queryContext);
      // The remaining WHERE must run before the select below, since it reads raw columns such as
      // the date column that the projection drops; it is null when WHERE had no date functions,
      // because the pushed WHERE was then already complete.
      if(simpleStruct.remainWhereExpression!=null) {
        dataSet = dataSet.where(simpleStruct.remainWhereExpression.toString());
      }

      // Every select item must be a SingleColumn, or toArray throws ArrayStoreException.
      SingleColumn[] singleColumns = queryStruct.getSelectItems().toArray(new SingleColumn[0]);
      if(queryStruct.getGroupBy()!=null){
        // Group-by expressions are matched against select items by their SQL text, not
        // structurally.
        List<String> groupByExpressionStrings = queryStruct.getGroupBy().getExpressions().stream().map(groupByExpression -> groupByExpression.toString()).collect(Collectors.toList());
        List<String> newGroupByAliases = new ArrayList<>(2);
        String[] tempSelectFields = new String[singleColumns.length];

        List<String> aggFieldAliases = new ArrayList<>(2);
        // A select item counts as aggregated when trimAggFunc returns a different object than its
        // expression. It becomes a grouping key when its expression text equals a group-by text,
        // and the key is then its alias. So a GROUP BY expression that is not also selected
        // contributes no key.
        for (int i = 0; i < singleColumns.length; i++) {
          SingleColumn singleColumn = singleColumns[i];
          Expression trimExpression = trimAggFunc(singleColumn.getExpression());
          if(trimExpression!=singleColumn.getExpression()) {
            aggFieldAliases.add(singleColumn.getAliasOrExpression().toString());
          }
          String expression = singleColumns[i].getExpression().toString();
          if(groupByExpressionStrings.contains(expression)) {
            // groupby字段可能是个表达式
            newGroupByAliases.add(singleColumn.getAliasOrExpression().toString());
          }
          // The converted text keeps the item's alias, and that alias is the field name that
          // groupBy and sum refer to next.
          tempSelectFields[i] = ToDatasetFunctionConvertUtil.convertFunctionToDataSet(queryContext.getSqlParser(), singleColumns[i]).toString();
        }
        // Example: select region, sum(amount) as total group by region gives keys [region] and
        // aggregated [total]; the projection yields fields region and total.
        dataSet = dataSet.select(tempSelectFields);
        // With no matching keys the array is empty, and groupBy is called with no fields.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(newGroupByAliases.toArray(new String[newGroupByAliases.size()]));

        // Each aggregated alias is summed into a field of the same name; only sum calls are
        // detected by trimAggFunc, so sum is the only function applied here.
        for (String aggFieldAlias : aggFieldAliases) {
          groupbyDataSet = addAggFunc(groupbyDataSet, "sum", aggFieldAlias, aggFieldAlias);
        }

        dataSet = groupbyDataSet.finish();
      } else {
        // No GROUP BY: the select items are only converted to DataSet syntax and projected.
        String[] tempSelectFields = new String[singleColumns.length];
        for (int i = 0; i < singleColumns.length; i++) {
          tempSelectFields[i] = ToDatasetFunctionConvertUtil.convertFunctionToDataSet(queryContext.getSqlParser(), singleColumns[i]).toString();
        }
        dataSet = dataSet.select(tempSelectFields);
      }
      // HAVING runs after grouping so that it can refer to the aliases produced above.
      if(queryStruct.getHavingExpression()!=null) {
        dataSet = dataSet.where(queryStruct.getHavingExpression().toString());
      }
      if(queryStruct.getOrderBySortItems()!=null && queryStruct.getOrderBySortItems().size()>0) {
        String[] orderBys = new String[queryStruct.getOrderBySortItems().size()];
        // Each sort item becomes its SQL text, and the list is copied into the presized array that
        // orderBy takes.
        queryStruct.getOrderBySortItems().stream().map(SortItem::toSql).collect(Collectors.toList()).toArray(orderBys);
        dataSet = dataSet.orderBy(orderBys);
      }
      // A limit of zero or less means no limit; limit(0, n) keeps the first n rows from offset 0.
      if(queryStruct.getLimit()>0) {
        dataSet = dataSet.limit(0, queryStruct.getLimit());
      }
      return dataSet;
    }
  }

  /**
   * Replaces every sum(...) call, matched case-insensitively, with its first argument and keeps
   * other function calls as they are; for example sum(amount) becomes amount.
   */
  private Expression trimAggFunc(Expression expression) {
    return ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter(){
      @Override
      public Expression rewriteFunctionCall(FunctionCall node, Object context, ExpressionTreeRewriter treeRewriter) {
        String funcName = node.getName().toString();
        if(funcName.equalsIgnoreCase("sum")) {//此处仅支持sum
          return node.getArguments().get(0);
        }
        return node;
      }
    }, expression);
  }

  /**
   * Maps an aggregate name, case-insensitively, onto the matching GroupbyDataSet method, which
   * writes its result under alias; count ignores columnName. Any other name throws
   * SqlEngineException. In this class it is called only with sum.
   */
  private GroupbyDataSet addAggFunc(GroupbyDataSet groupbyDataSet, String funcName, String alias, String columnName) {
    switch (funcName.toLowerCase()) {
      case "sum": return groupbyDataSet.sum(columnName, alias);
      case "avg": return groupbyDataSet.avg(columnName, alias);
      case "min": return groupbyDataSet.min(columnName, alias);
      case "max": return groupbyDataSet.max(columnName, alias);
      case "count": return groupbyDataSet.count(alias);
    }
    throw new SqlEngineException("Unsupported function: " + funcName);
  }


  /**
   * Builds the reduced query for a non-FULL executor. It selects only the raw fields, keeps the
   * non-date WHERE part plus a date range, and returns separately the WHERE that holds the date predicates.
   */
  private SimpleStruct extractSimpleStruct(QueryContext queryContext, QueryStruct queryStruct) {
    // 获取全部字段名称
    List<String> collector = new ArrayList<>(8);
    // Field names are gathered from select expressions first, so the pushed query reads every raw
    // column that the in-memory steps below touch.
    queryStruct.getSelectExpressions().forEach((expression)->ExpressionUtils.extractFieldName(expression, collector));
    // Order-by keys are collected only when there is no GROUP BY.
    if(queryStruct.getGroupBy()!=null) {
      queryStruct.getGroupBy().getExpressions().forEach((expression)->ExpressionUtils.extractFieldName(expression, collector));
    } else if(queryStruct.getOrderBySortItems()!=null && queryStruct.getOrderBySortItems().size()>0) {
      queryStruct.getOrderBySortItems().forEach((sortItem)->ExpressionUtils.extractFieldName(sortItem.getSortKey(), collector));
    }
    // The date predicates and physical filters re-applied in memory read their raw fields too.
    ExpressionUtils.extractFieldName(queryStruct.getWhereExpression(), collector);

    // Each collected name becomes a plain identifier column; no duplicate removal happens here.
    List<SingleColumn> newSingleColumns = collector.stream().map((fieldName) -> new SingleColumn(new Identifier(fieldName))).collect(Collectors.toList());

    // The pushed WHERE may still hold non-date conditions, and it is always ANDed with a date
    // range when date functions were present.
    Expression[] whereExpression = extractWhereExpression(queryContext, queryStruct.getTableName(), queryStruct.getWhereExpression());
    Expression newExpression = whereExpression[0];
    Expression remainWhereExpression = whereExpression[1];

    // 没保留orderby，groupby和having
    QueryStruct newQueryStruct = new QueryStruct(newSingleColumns, newExpression, null, 0);
    // The table name is set separately because the constructor used here does not take it.
    newQueryStruct.setTableName(queryStruct.getTableName());
    return new SimpleStruct(newQueryStruct, remainWhereExpression);
  }


  /**
   * Returns a pair: index 0 is the WHERE to push down, and index 1 is the original WHERE with its
   * date-function predicates, to apply in memory, or null.
   */
  private Expression[] extractWhereExpression(QueryContext queryContext, String physicalTableName, Expression whereExpression) {
    DateFunctionExtractContext context = new DateFunctionExtractContext();
    DateFunctionExtractVistor dateFunctionExtractVistor = new DateFunctionExtractVistor();
    // One pass of the visitor fills the context with every date predicate found, the single date
    // column they use and whether any sits under an OR.
    dateFunctionExtractVistor.process(whereExpression, context);
    // Empty means no year, month, day or quarter predicate: the whole WHERE is pushed down and
    // nothing is left for memory.
    if(context.isEmpty()) {
      // 不需要处理
      return new Expression[]{whereExpression, null};

    }

    // A year predicate is required whenever any date predicate appears, even a lone day or month
    // predicate.
    if(context.yearValueScope.isEmpty()) {
      throw new SqlEngineException("Year function requires when month or quarter function occurred.");
    }
    // A missing year bound falls back to 1000..9998, the widest span whose bounds, including the
    // exclusive year after the maximum, are still four-digit years.
    LongRange yearRange = context.yearValueScope.toRange().withDefaultBound(9998L,1000L);

    if(!context.monthValueScope.isEmpty() && !context.quarterValueScope.isEmpty()) {
      throw new SqlEngineException("Month and Quarter shouldn't occur at the same time.");
    }

    LongRange monthRange = null;
    if(!context.monthValueScope.isEmpty()) {
      // A missing month bound falls back to 1..12; for example month(d) >= 4 alone gives months
      // 4..12.
      monthRange = context.monthValueScope.toRange().withDefaultBound(12L,1L);
    }
    if(!context.quarterValueScope.isEmpty()) {
      // Quarter bounds default to 1..4 and are then turned into months; for example quarter(d) in
      // (2, 3) gives quarters 2..3 and months 4..9.
      monthRange = context.quarterValueScope.toRange().withDefaultBound(4L,1L).quarterToMonth();
    }
    // Date predicates joined by OR each admit their own span, so the pushed range covers every
    // year and month, and only the in-memory filter below selects.
    if(context.dateFunctionUnderOr) {
      yearRange = new LongRange(9998L,1000L);
      monthRange = null;
    }

    // The day scope is not passed here, so day predicates never narrow the pushed range and are
    // checked only by the in-memory filter.
    Expression dateRangeExpression = createDateRangeExpression(queryContext, physicalTableName, context.dateColumn, yearRange, monthRange);

    // Each date predicate is replaced with TRUE and trimTrueLiteral then drops those literals. A
    // null result means WHERE held only date predicates, and then the date range alone is pushed.
    Expression newWhereExpression = RewriteUtils.rewriteExpression(whereExpression, new RemoveDateFunctionExpressionRewriter());
    newWhereExpression = ExpressionUtils.trimTrueLiteral(newWhereExpression);
    if(newWhereExpression==null) {
      newWhereExpression = dateRangeExpression;
    } else {
      // Example: WHERE year(d)=2023 AND month(d) IN (4,5) AND region='x' on a yyyy-mm-dd column
      // pushes region='x' AND (d >= '2023-04-01' AND d < '2023-06-01').
      newWhereExpression = new LogicalExpression(LogicalExpression.Operator.AND, newWhereExpression, dateRangeExpression);
    }

    // All original date predicates are kept through the whole original WHERE, so that the AND/OR
    // structure around them stays. They are rewritten to ksql and then to DataSet functions so
    // that DataSet.where can evaluate them.
    Expression remainWhereExpression = whereExpression;
    if(remainWhereExpression!=null) {
      PhysicalTable physicalTable = queryContext.getDataModel().getPhysicalTable(physicalTableName);
      ExpressionRewriter dateFunctionReplaceExpressionRewriter = new DateFunctionToKsqlExpressionRewriter(physicalTable, queryContext);
      // The same ksql rewrite as the FULL path, so the date functions get the same meaning in
      // memory as they would have in the executor.
      remainWhereExpression = RewriteUtils.rewriteWhereExpression(physicalTable, remainWhereExpression,
          queryContext.getSqlParser(), dateFunctionReplaceExpressionRewriter);
      remainWhereExpression = ToDatasetFunctionConvertUtil.convertFunctionToDataSet(queryContext.getSqlParser(), remainWhereExpression);
    }

    return new Expression[]{newWhereExpression, remainWhereExpression};
  }


  /**
   * Pairs the pushed-down query with the WHERE still to apply in memory; remainWhereExpression is
   * null when the WHERE had no date predicates.
   */
  static class SimpleStruct {
    QueryStruct queryStruct;
    Expression remainWhereExpression;

    public SimpleStruct(QueryStruct queryStruct, Expression remainWhereExpression) {
      this.queryStruct = queryStruct;
      this.remainWhereExpression = remainWhereExpression;
    }
  }


  /**
   * 在raw sql中将那些可以处理的时间函数移除
   */
  static class RemoveDateFunctionExpressionRewriter extends ExpressionRewriter {
    @Override
    public Expression rewriteInPredicate(InPredicate node, Object context, ExpressionTreeRewriter treeRewriter) {
      Expression left = node.getValue();
      if(left instanceof FunctionCall) {
        FunctionCall functionCall = (FunctionCall) left;
        String funcName = functionCall.getName().toString();
        if(DateFunctions.contains(funcName)) {
          return BooleanLiteral.TRUE_LITERAL;
        }
      }
      return node;
    }

    @Override
    public Expression rewriteComparisonExpression(ComparisonExpression node, Object context, ExpressionTreeRewriter treeRewriter) {
      Expression left = node.getLeft();
      if(left instanceof FunctionCall) {
        FunctionCall functionCall = (FunctionCall) left;
        String funcName = functionCall.getName().toString();
        if(DateFunctions.contains(funcName)) {
          return BooleanLiteral.TRUE_LITERAL;
        }
      }
      return node;
    }
  }


  /**
   * A column of type date, matched case-insensitively, always gets yyyy-mm-dd literals; other
   * columns pick a builder by their lower-cased date format, and any format not listed throws
   * SqlEngineException.
   */
  private Expression createDateRangeExpression(QueryContext queryContext, String physicalTableName, String dateColumnName, LongRange yearRange, LongRange monthRange) {
    PhysicalColumn dateColumn = queryContext.getDataModel().getPhysicalTable(physicalTableName).getColumn(dateColumnName);
    Identifier left = new Identifier(dateColumnName);
    if(dateColumn.getType().equalsIgnoreCase("date")) {
      return createExpressionForYMD(left, yearRange, monthRange);
    }
    String dateFormat = dateColumn.getDateFormat().toLowerCase();
    switch (dateFormat) {
      case "yyyy-mm-dd" : {
        return createExpressionForYMD(left, yearRange, monthRange);
      }
      case "yyyymmdd" : {
        return createExpressionForYMDNoSeparator(left, yearRange, monthRange);
      }
      case "yyyy-mm" : {
        return createExpressionForYM(left, yearRange, monthRange);
      }
      case "yyyymm" : {
        return createExpressionForYMNoSeparator(left, yearRange, monthRange);
      }
      case "yyyy" : {
        return createExpressionForY(left, yearRange, monthRange);
      }

    }
    throw new SqlEngineException("Unsupported date format now: " + dateFormat);
  }



    /**
     * Builds a half-open range on yyyymmdd strings: the first day of the start month up to, but
     * excluding, the first day after the end month. Fixed-width, zero-padded strings sort in date
     * order, which makes the string comparison work.
     */
    private Expression createExpressionForYMDNoSeparator(Expression left, LongRange yearRange, LongRange monthRange) {
      long minYear = yearRange.min;
      long minMonth = 1;
      if(monthRange!=null) {
        minMonth = monthRange.min;
      }
      StringBuilder sb = new StringBuilder();
      sb.append(minYear);
      // Months below 10 get a leading zero so that every literal has the same width; for example
      // month 4 gives 04.
      if(minMonth<10) {
        sb.append("0").append(minMonth);
      } else {
        sb.append(minMonth);
      }
      sb.append("01");
      StringLiteral right = new StringLiteral(sb.toString());
      ComparisonExpression minExpression = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, left, right);
      long maxYear = yearRange.max;
      long maxMonth = 12;
      if(monthRange!=null) {
        maxMonth = monthRange.max;
      }
      // December rolls over into January of the next year. For example, year 2023 with no month
      // range gives >= '20230101' and < '20240101'; months 4..6 give >= '20230401' and <
      // '20230701'.
      if(maxMonth==12) {
        maxYear = yearRange.max + 1;
        maxMonth = 1;
      } else {
        maxMonth ++;
      }
      sb = new StringBuilder();
      sb.append(maxYear);
      if(maxMonth<10) {
        sb.append("0").append(maxMonth);
      } else {
        sb.append(maxMonth);
      }
      sb.append("01");

      right = new StringLiteral(sb.toString());
      ComparisonExpression maxExpression = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN, left, right);
      Expression andExpression = new LogicalExpression(LogicalExpression.Operator.AND, minExpression, maxExpression);
      return andExpression;
  }

  /**
   * Builds a filter on yyyymm strings: a single year with a single month gives an equality, such
   * as = '202304'; otherwise a half-open range like that of the yyyymmdd builder.
   */
  private Expression createExpressionForYMNoSeparator(Expression left, LongRange yearRange, LongRange monthRange) {
    if(yearRange.isSingle() && monthRange!=null && monthRange.isSingle()) {
      StringBuilder sb = new StringBuilder();
      sb.append((yearRange.max));
      if(monthRange.max<10) {
        sb.append("0").append(monthRange.max);
      } else {
        sb.append(monthRange.max);
      }
      StringLiteral right = new StringLiteral(sb.toString());
      return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, left, right);
    }

    // With no month range even a single year uses the range form, for example >= '202301' and <
    // '202401'.
    long minYear = yearRange.min;
    long minMonth = 1;
    if(monthRange!=null) {
      minMonth = monthRange.min;
    }
    StringBuilder minSb = new StringBuilder();
    minSb.append(minYear);
    if(minMonth<10) {
      minSb.append("0").append(minMonth);
    } else {
      minSb.append(minMonth);
    }
    StringLiteral minRight = new StringLiteral(minSb.toString());
    ComparisonExpression minExpression = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, left, minRight);
    long maxYear = yearRange.max;
    long maxMonth = 12;
    if(monthRange!=null) {
      maxMonth = monthRange.max;
    }
    if(maxMonth==12) {
      maxYear = yearRange.max + 1;
      maxMonth = 1;
    } else {
      maxMonth ++;
    }
    StringBuilder maxSb = new StringBuilder();
    maxSb.append(maxYear);
    if(maxMonth<10) {
      maxSb.append("0").append(maxMonth);
    } else {
      maxSb.append(maxMonth);
    }
    StringLiteral maxRight = new StringLiteral(maxSb.toString());
    ComparisonExpression maxExpression = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN, left, maxRight);
    Expression andExpression = new LogicalExpression(LogicalExpression.Operator.AND, minExpression, maxExpression);
    return andExpression;
  }

  /**
   * Same half-open range as the yyyymmdd builder but with dashes; for example years 2022..2023 and
   * no month give >= '2022-01-01' and < '2024-01-01'.
   */
  private Expression createExpressionForYMD(Expression left, LongRange yearRange, LongRange monthRange) {
    long minYear = yearRange.min;
    long minMonth = 1;
    if(monthRange!=null) {
      minMonth = monthRange.min;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(minYear).append("-");
    if(minMonth<10) {
      sb.append("0").append(minMonth);
    } else {
      sb.append(minMonth);
    }
    sb.append("-01");
    StringLiteral right = new StringLiteral(sb.toString());
    ComparisonExpression minExpression = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, left, right);
    long maxYear = yearRange.max;
    long maxMonth = 12;
    if(monthRange!=null) {
      maxMonth = monthRange.max;
    }
    if(maxMonth==12) {
      maxYear = yearRange.max + 1;
      maxMonth = 1;
    } else {
      maxMonth ++;
    }
    sb = new StringBuilder();
    sb.append(maxYear).append("-");
    if(maxMonth<10) {
      sb.append("0").append(maxMonth);
    } else {
      sb.append(maxMonth);
    }
    sb.append("-01");
    right = new StringLiteral(sb.toString());
    ComparisonExpression maxExpression = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN, left, right);
    Expression andExpression = new LogicalExpression(LogicalExpression.Operator.AND, minExpression, maxExpression);
    return andExpression;
  }

  /**
   * yyyy-mm variant: year 2023 with month 4 alone gives = '2023-04'; otherwise a range such as >=
   * '2023-01' and < '2024-01'.
   */
  private Expression createExpressionForYM(Expression left, LongRange yearRange, LongRange monthRange) {
    if(yearRange.isSingle() && monthRange!=null && monthRange.isSingle()) {
      StringBuilder sb = new StringBuilder();
      sb.append((yearRange.max)).append("-");
      if(monthRange.max<10) {
        sb.append("0").append(monthRange.max);
      } else {
        sb.append(monthRange.max);
      }
      StringLiteral right = new StringLiteral(sb.toString());
      return new ComparisonExpression(ComparisonExpression.Operator.EQUAL, left, right);
    }

    long minYear = yearRange.min;
    long minMonth = 1;
    if(monthRange!=null) {
      minMonth = monthRange.min;
    }
    StringBuilder minSb = new StringBuilder();
    minSb.append(minYear).append("-");
    if(minMonth<10) {
      minSb.append("0").append(minMonth);
    } else {
      minSb.append(minMonth);
    }
    StringLiteral minRight = new StringLiteral(minSb.toString());
    ComparisonExpression minExpression = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, left, minRight);
    long maxYear = yearRange.max;
    long maxMonth = 12;
    if(monthRange!=null) {
      maxMonth = monthRange.max;
    }
    if(maxMonth==12) {
      maxYear = yearRange.max + 1;
      maxMonth = 1;
    } else {
      maxMonth ++;
    }
    StringBuilder maxSb = new StringBuilder();
    maxSb.append(maxYear).append("-");
    if(maxMonth<10) {
      maxSb.append("0").append(maxMonth);
    } else {
      maxSb.append(maxMonth);
    }
    StringLiteral maxRight = new StringLiteral(maxSb.toString());
    ComparisonExpression maxExpression = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN, left, maxRight);
    Expression andExpression = new LogicalExpression(LogicalExpression.Operator.AND, minExpression, maxExpression);
    return andExpression;
  }

  /**
   * The month range is ignored, because a year-only column cannot express it; for example years
   * 2021..2022 give >= '2021' and < '2023'.
   */
  private Expression createExpressionForY(Expression left, LongRange yearRange, LongRange monthRange) {
    long minYear = yearRange.min;
    StringLiteral minRight = new StringLiteral(String.valueOf(minYear));
    ComparisonExpression minExpression = new ComparisonExpression(ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL, left, minRight);
    long maxYearExclusive = yearRange.max + 1;
    StringLiteral maxRight = new StringLiteral(String.valueOf(maxYearExclusive));
    ComparisonExpression maxExpression = new ComparisonExpression(ComparisonExpression.Operator.LESS_THAN, left, maxRight);
    Expression andExpression = new LogicalExpression(LogicalExpression.Operator.AND, minExpression, maxExpression);
    return andExpression;
  }


  /**
   * Inclusive range of boxed longs; the constructor and withDefaultBound both take the maximum
   * before the minimum.
   */
  static class LongRange {
    Long max;
    Long min;

    LongRange(Long max, Long min) {
      this.max = max;
      this.min = min;
    }

    /**
     * Quarter q covers months 3q-2 to 3q; for example quarters 1..2 become months 1..6.
     */
    public LongRange quarterToMonth() {
      long newMax = max * 3;
      long newMin = min * 3 - 2;
      return new LongRange(newMax, newMin);
    }

    /**
     * Compares the unboxed values, since == on two Long objects would compare references.
     */
    public boolean isSingle() {
      return this.max.longValue()==this.min.longValue();
    }

    /**
     * toRange leaves max at Long.MIN_VALUE and min at Long.MAX_VALUE when a side has no bound, and
     * those sentinels are replaced by the given defaults here.
     */
    public LongRange withDefaultBound(Long maxBound, Long minBound) {
      Long newMax = max==Long.MIN_VALUE?maxBound:max;
      Long newMin = min==Long.MAX_VALUE?minBound:min;
      return new LongRange(newMax, newMin);
    }
  }

  /**
   * Collects the date predicates of one WHERE during a single visitor pass; one instance is
   * created for each extractWhereExpression call.
   */
  static class DateFunctionExtractContext {
    static class ValueScope {
      /**
       * inSet holds equality and IN values, ceilingSet holds inclusive upper bounds and floorSet
       * holds inclusive lower bounds.
       */
      Set<Long> inSet = new HashSet<Long>();
      Set<Long> ceilingSet = new HashSet<Long>();
      Set<Long> floorSet = new HashSet<Long>();

      void addIn(List<Long> inValues) {
        inSet.addAll(inValues);
      }
      void addIn(Long... inValues) {
        inSet.addAll(Arrays.asList(inValues));
      }
      void addCeiling(Long value) {
        ceilingSet.add(value);
      }

      void addFloor(Long value) {
        floorSet.add(value);
      }

      /**
       * The range starts from the IN values and can only widen: the smallest floor lowers min and
       * the largest ceiling raises max. For example, year = 2021 together with year >= 2019 gives
       * 2019..2021.
       */
      public LongRange toRange() {
        Long min = Long.MAX_VALUE;
        Long max = Long.MIN_VALUE;
        if(inSet.size()>0) {
          max = inSet.stream().max(Long::compareTo).get();
          min = inSet.stream().min(Long::compareTo).get();
        }
        // Taking the smallest floor rather than the largest keeps the range a superset of every
        // predicate, which the in-memory filter then narrows.
        for(Long value : floorSet) {
          if(min>value) {
            min = value;
          }
        }
        for(Long value : ceilingSet) {
          if(max<value) {
            max = value;
          }
        }
        return new LongRange(max, min);
      }

      boolean isEmpty() {
        return inSet.isEmpty() && ceilingSet.isEmpty() && floorSet.isEmpty();
      }
    }

    /**
     * Holds the text of the first argument of the first date function seen; every later date
     * function must use the same text or an exception is thrown.
     */
    String dateColumn = null;
    // Set when a date predicate sits under an OR.
    boolean dateFunctionUnderOr = false;

    ValueScope yearValueScope = new ValueScope();
    ValueScope monthValueScope = new ValueScope();
    /**
     * Only read by isEmpty, so day predicates make the WHERE count as date-filtered without adding
     * bounds.
     */
    ValueScope dayValueScope = new ValueScope();
    ValueScope quarterValueScope = new ValueScope();

    /**
     * The visitor compares the size of this list before and after visiting a logical expression to
     * detect date predicates beneath it.
     */
    List<Expression> allDateFunctionExpressions = new ArrayList<>(2);

    public boolean isEmpty() {
      return yearValueScope.isEmpty() && monthValueScope.isEmpty()
          && dayValueScope.isEmpty() && quarterValueScope.isEmpty();
    }
    /**
     * The right side must be an integer literal; for example year(d) < 2024 adds the ceiling 2023
     * to the year scope.
     */
    public void meetComparison(ComparisonExpression node, String funcName, Expression expression, ComparisonExpression.Operator operator, Expression right) {
      allDateFunctionExpressions.add(node);
      String columnName = expression.toString();
      if(dateColumn!=null && !columnName.equals(dateColumn)) {
        throw new SqlEngineException(String.format("Unsupported date column: %s or %s.", dateColumn, columnName));
      }
      dateColumn = columnName;
      // The column check runs before the literal check, so a mismatched column is reported first.
      if(!(right instanceof LongLiteral)) {
        throw new SqlEngineException(String.format("Date function %s need integer argument, but %s found.", funcName, right));
      }
      long value = ((LongLiteral) right).getValue();
      switch (funcName.toLowerCase()) {
        case "year": addValues(yearValueScope, operator, value);
          break;
        case "month": addValues(monthValueScope, operator, value);
          break;
        case "day": addValues(dayValueScope, operator, value);
          break;
        case "dayofmonth": addValues(dayValueScope, operator, value);
          break;
        case "quarter": addValues(quarterValueScope, operator, value);
          break;
        default: throw new SqlEngineException(String.format("Unsupported function: %s.", funcName));
      }
    }

    /**
     * Strict bounds become inclusive ones by moving one step; for example month(d) > 3 adds the
     * floor 4. NOT_EQUAL and any other operator throw SqlEngineException.
     */
    private void addValues(ValueScope valueScope, ComparisonExpression.Operator operator, long value) {
      switch (operator) {
        case LESS_THAN : valueScope.addCeiling(value -1);
          break;
        case GREATER_THAN : valueScope.addFloor(value + 1);
          break;
        case LESS_THAN_OR_EQUAL: valueScope.addCeiling(value);
          break;
        case GREATER_THAN_OR_EQUAL: valueScope.addFloor(value);
          break;
        case EQUAL: valueScope.addIn(value);
          break;
        default:throw new SqlEngineException("Unsupported operator: " + operator);
      }
    }

    /**
     * Every IN value must be an integer literal; all values are checked before any is added to a
     * scope.
     */
    public void meetIn(InPredicate node, String funcName, Expression expression, List<Expression> values) {
      allDateFunctionExpressions.add(node);

      String columnName = expression.toString();
      if(dateColumn!=null && !columnName.equals(dateColumn)) {
        throw new SqlEngineException(String.format("Unsupported date column: %s or %s.", dateColumn, columnName));
      }
      dateColumn = columnName;

      List<Long> inValues = new ArrayList<>(values.size());
      for(int i=0; i<values.size(); i++) {
        if(!(values.get(i) instanceof LongLiteral)) {
          throw new SqlEngineException(String.format("Date function %s need integer argument, but %s found.", funcName, values.get(i)));
        }
        long value = ((LongLiteral) values.get(i)).getValue();
        inValues.add(value);
      }
      switch (funcName.toLowerCase()) {
        case "year": yearValueScope.addIn(inValues);
          break;
        case "month": monthValueScope.addIn(inValues);
          break;
        // day and dayofmonth share one scope, as in meetComparison.
        case "day":
        case "dayofmonth": dayValueScope.addIn(inValues);
          break;
        case "quarter": quarterValueScope.addIn(inValues);
          break;
        default: throw new SqlEngineException(String.format("Unsupported function: %s.", funcName));
      }
    }

  }

  /**
   * Walks a WHERE tree and reports each comparison or IN on a date function to the context,
   * together with whether it sits under an OR.
   */
  static class DateFunctionExtractVistor extends DefaultExpressionTraversalVisitor<Void, DateFunctionExtractContext> {
    @Override
    protected Void visitLogicalExpression(LogicalExpression node, DateFunctionExtractContext context) {
      // Takes the count before descending so that only date predicates found beneath this node are
      // counted.
      int dateFunctionCount = context.allDateFunctionExpressions.size();
      super.visitLogicalExpression(node, context);
      // Nesting also counts: in (year(d)=2023 AND month(d)=1) OR region='x', the inner AND adds
      // two entries and the outer OR sees the growth, so the flag is set.
      if(node.getOperator()==LogicalExpression.Operator.OR && context.allDateFunctionExpressions.size()>dateFunctionCount) {
        context.dateFunctionUnderOr = true;
      }
      return null;
    }

    @Override
    protected Void visitComparisonExpression(ComparisonExpression node, DateFunctionExtractContext context) {
      // Children of a comparison are not visited; only a date function call directly on the left
      // is recognized.
      Expression left = node.getLeft();
      if(left instanceof FunctionCall) {
        FunctionCall functionCall = (FunctionCall) left;
        String funcName = functionCall.getName().toString();
        if(DateFunctions.contains(funcName)) {
          Expression expression = functionCall.getArguments().get(0);
          context.meetComparison(node,functionCall.getName().toString(), expression, node.getOperator(), node.getRight());
        }
      }
      return null;
    }

    @Override
    protected Void visitInPredicate(InPredicate  node, DateFunctionExtractContext context) {
      Expression left = node.getValue();
      if(left instanceof FunctionCall) {
        FunctionCall functionCall = (FunctionCall) left;
        String funcName = functionCall.getName().toString();
        if(DateFunctions.contains(funcName)) {
          Expression expression = functionCall.getArguments().get(0);
          // The value list is cast to InListExpression, so an IN over anything else throws
          // ClassCastException.
          context.meetIn(node,functionCall.getName().toString(), expression, ((InListExpression)node.getValueList()).getValues());
        }
      }
      return null;
    }
  }
}

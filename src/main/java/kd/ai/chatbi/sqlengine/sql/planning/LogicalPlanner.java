/*
 * Builds a logical query plan from a parsed query struct. The struct is copied, its calculated
 * expressions are rewritten, and its columns are validated; then the logical columns used by
 * select, where and order by are collected, and the query must have at least one measure and a
 * default date dimension. A physical-table router assigns physical tables to the measures, and the
 * select, where and order-by analyses classify each expression term by its dimension columns,
 * measure columns and physical tables. The plan makes one split part per distinct measure physical
 * table, chains the parts with joins and wraps them in a final part. The analyses are inner
 * classes that read the planner's rewritten struct and router, so they run only after the router
 * is built, with select analysis before where analysis.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.DefaultExpressionTraversalVisitor;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

class LogicalPlanner implements Planner {
  final QueryContext queryContext;
  final DataModel dataModel;
  final LogicalTable logicalTable;
  /**
   * originalQueryStruct keeps the struct the caller passed in; queryStruct is the rewritten copy,
   * and every analysis and extraction below reads that one.
   */
  final QueryStruct originalQueryStruct, queryStruct;

  /**
   * These stay null until plan() runs; the plan part builders receive them from plan().
   */
  SelectAnalysis selectAnalysis;
  WhereAnalysis whereAnalysis;
  OrderByAnalysis orderByAnalysis;

  public LogicalPlanner(QueryStruct queryStruct, QueryContext queryContext) {
    this.originalQueryStruct = queryStruct;
    this.queryContext = queryContext;
    this.dataModel = queryContext.getDataModel();
    this.logicalTable = queryContext.getLogicalTable();

    // This must follow the assignments above because the rewrite reads logicalTable; check() then
    // validates the rewritten struct, not the original.
    this.queryStruct = rewriteQueryStruct(queryContext, queryStruct);
    check();
  }

  // rewrite query struct of @{expression} and @{simple expression}
  private QueryStruct rewriteQueryStruct(QueryContext queryContext, QueryStruct queryStruct) {
    // The rewrite is applied to the result of copy(), while the untouched input stays in
    // originalQueryStruct.
    QueryStruct copy = queryStruct.copy();

    copy.rewriteCalculateExpression(queryContext, logicalTable);

    return copy;
  }

  // 检查所有path列合法
  private void check() {
    queryStruct.checkAllLegalColumns(logicalTable);
  }

  /**
   * Null until plan() creates it; the analyses and ExpressionTermAnalysis call
   * getMeasurePhysicalTable on it, so none of them may run before the router is created and
   * processed.
   */
  private PhysicalTableRouter physicalTableRouter = null;

  @Override
  public PlanNode plan() {
    // prefix select
    List<LogicalColumn> allLogicalColumnList = new LinkedList<>();
    // Holds only the columns from where and order by, leaving out select, so the router can tell
    // filter and sort columns apart from the full set.
    List<LogicalColumn> allLogicalColumnListWithoutSelect = new LinkedList<>();
    // 1.
    for (Expression expressionTerm : queryStruct.getSelectExpressions()) {
      allLogicalColumnList.addAll(ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm));
    }
    // 2.
    if (queryStruct.getWhereExpression() != null) {
      allLogicalColumnList.addAll(ExpressionUtils.extractLogicalColumns(logicalTable, queryStruct.getWhereExpression()));
      allLogicalColumnListWithoutSelect.addAll(ExpressionUtils.extractLogicalColumns(logicalTable, queryStruct.getWhereExpression()));
    }
    // 3. order by
    if (queryStruct.getOrderBySortItems() != null) {
      List<String> fieldNames = ExpressionUtils.extractSortFieldNames(queryStruct.getOrderBySortItems());
      // Order-by names that are not logical columns, such as select aliases, resolve to null and
      // are dropped here.
      allLogicalColumnList.addAll(fieldNames.stream().map(fieldName -> logicalTable.getColumn(fieldName)).filter(column -> column != null).collect(Collectors.toList()));
      allLogicalColumnListWithoutSelect.addAll(fieldNames.stream().map(fieldName -> logicalTable.getColumn(fieldName)).filter(column -> column != null).collect(Collectors.toList()));
    }

    // distinct() removes repeats (for example a column used in both select and where) and keeps
    // the order of first appearance.
    allLogicalColumnList = allLogicalColumnList.stream().distinct().collect(Collectors.toList());
    allLogicalColumnListWithoutSelect = allLogicalColumnListWithoutSelect.stream().distinct().collect(Collectors.toList());

    // 维度+日期
    List<LogicalColumn> allDimensionColumnList = allLogicalColumnList.stream().filter(column -> column.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());
    List<LogicalColumn> allDimensionColumnListWithoutSelect = allLogicalColumnListWithoutSelect.stream().filter(column -> column.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());
    // 度量
    List<LogicalColumn> allMeasureColumnList = allLogicalColumnList.stream().filter(column -> column.getKind() == ColumnKind.MEASURE).collect(Collectors.toList());

    // Every query must reference at least one measure through select, where or order by, or
    // planning stops here.
    if (allMeasureColumnList.isEmpty()) {
      throw new SqlEngineException("No measure column, not support for now.");
    }

    boolean foundDate = false;
    // Every default date dimension overwrites the $DATECOLUMN$ property, so with two such columns
    // a then b the property ends up holding b; the date column may come from select, where or
    // order by.
    for (LogicalColumn logicalColumn : allDimensionColumnList) {
      if (logicalColumn.isDefaultDate()) {
        this.queryContext.setProperty("$DATECOLUMN$", logicalColumn);
        foundDate = true;
      }
    }
    if (!foundDate) {
      throw new SqlEngineException("Query has no date column, not support for now.");
    }

    // The router receives both dimension lists and the measures; process() runs before any
    // analysis asks it for a measure's physical table.
    this.physicalTableRouter = PhysicalTableRouterFactory.createRouter(dataModel, logicalTable, allDimensionColumnList, allDimensionColumnListWithoutSelect, allMeasureColumnList);
    this.physicalTableRouter.process();

    this.physicalTableRouter.isSamePhysicalTable();

    // Select analysis must come first because WhereAnalysis looks up select aliases in
    // alias2ExpressionTermAnalysisMap.
    this.selectAnalysis = new SelectAnalysis();
    selectAnalysis.analysis();
    this.whereAnalysis = new WhereAnalysis();
    whereAnalysis.analysis();
    this.orderByAnalysis = new OrderByAnalysis();
    orderByAnalysis.analysis();

    PlanPartBuilder planPartBuilder;
    // The multi-table builder is used in every case; a query whose measures share one table yields
    // a single split part and no join.
    planPartBuilder = planForNotSamePhysicalTable(selectAnalysis, whereAnalysis, orderByAnalysis, allMeasureColumnList);

    return planPartBuilder.build();
  }

  /**
   * Wraps the whole query in one split builder bound to the given logical and physical table.
   */
  private PlanPartBuilder planForSamePhysicalTable(LogicalTable logicalTable,
                                                   PhysicalTable physicalTable,
                                                   QueryStruct queryStruct) {
    return new SingleLogicalSplitPlanPartBuilder(queryContext, queryStruct,
            logicalTable, physicalTable);
  }

  private PlanPartBuilder planForNotSamePhysicalTable(SelectAnalysis selectAnalysis,
                                                      WhereAnalysis whereAnalysis,
                                                      OrderByAnalysis orderByAnalysis,
                                                      List<LogicalColumn> allMeasureColumns) {
    // contains() keeps each table once in first-seen order, which fixes each split's index;
    // calculated expression measures are skipped and add no table.
    ArrayList<PhysicalTable> physicalTables = new ArrayList<>();
    for(LogicalColumn measureColumn : allMeasureColumns){
      if(measureColumn.isCalculatedExpressionColumn()){
        continue;
      }
      PhysicalTable physicalTable = this.physicalTableRouter.getMeasurePhysicalTable(measureColumn);
      if(!physicalTables.contains(physicalTable)){
        physicalTables.add(physicalTable);
      }
    }

    // create a split plan part for every physical table
    List<LogicalSplitPlanPartBuilder> physicalQueryPartList = new ArrayList<>(physicalTables.size());
    int physicalTableIndex = 0;
    for(PhysicalTable physicalTable : physicalTables){
      // Indexes run 0, 1, 2… in the order the tables were first seen.
      LogicalSplitPlanPartBuilder physicalQueryPart = new LogicalSplitPlanPartBuilder(this, physicalTable, physicalTableIndex++, selectAnalysis, whereAnalysis, orderByAnalysis);
      physicalQueryPartList.add(physicalQueryPart);
    }

    // If every measure is a calculated expression column, the list is empty and get(0) throws
    // IndexOutOfBoundsException.
    QueryPlanPartBuilder left = physicalQueryPartList.get(0);
    // Builds a left-deep chain: for parts p0, p1, p2 the result is Join(Join(p0, p1), p2).
    for(int i=1; i<physicalQueryPartList.size(); i++){
      QueryPlanPartBuilder right = physicalQueryPartList.get(i);
      JoinQueryPlanPartBuilder joinQueryPart = new JoinQueryPlanPartBuilder(this, left, right);
      left = joinQueryPart;
    }

    QueryPlanPartBuilder finalJoinPart = left;

    // remove duplicate
    List<Expression> remainedSelectExpressions = new ArrayList<>();
    for(LogicalSplitPlanPartBuilder physicalQueryPart : physicalQueryPartList){
      for(Expression expression : physicalQueryPart.getSelectExpressions()){
        if(!remainedSelectExpressions.contains(expression)){
          remainedSelectExpressions.add(expression);
        }
      }
    }

    return new FinalPlanPartBuilder(this, finalJoinPart);
  }

  /**
   * Joins the terms with AND.
   */
  Expression toWhereExpression(List<Expression> whereExpressions,
                               boolean returnNullWhereEmpty) {
    return toWhereExpression(LogicalExpression.Operator.AND, whereExpressions, returnNullWhereEmpty);
  }

  Expression toWhereExpression(LogicalExpression.Operator operator,
                               List<Expression> whereExpressions,
                               boolean returnNullWhereEmpty) {
    // A single term is returned unwrapped; with none, the flag chooses between null and a literal
    // true. Example: [a] gives a, [a, b] gives OR(a, b) for OR, and [] gives true when the flag is
    // false.
    if (whereExpressions.size() == 1) {
      return whereExpressions.get(0);
    }
    if (whereExpressions.size() > 1) {
      return new LogicalExpression(operator, whereExpressions);
    }

    if (returnNullWhereEmpty) {
      return null;
    }

    return new BooleanLiteral("true");
  }

  /**
   * Maps alias identifiers to the expressions they name; several aliases may point to the same
   * expression.
   */
  Map<Identifier, Expression> allAliasToExpressionMap  = new HashMap<>();

  List<Identifier> findAllAliasIdentifier(Expression expression) {
    // Matches by reference (==), not equals(), so only aliases bound to this exact expression
    // instance are returned, in the map's unspecified iteration order.
    return allAliasToExpressionMap.entrySet().stream().filter(
            entry -> entry.getValue() == expression)
            .map(entry -> entry.getKey())
            .collect(Collectors.toList());
  }

  /**
   * With measures, true when they resolve to at most one physical table; with no measures, true
   * only when every dimension shares at least one physical table by name.
   */
  private boolean isSamePhysicalTable(List<LogicalColumn> allMeasureColumns, List<LogicalColumn> allDimensionColumns) {
    Set<PhysicalTable> measurePhysicalTables = new HashSet<>(8);
    for (LogicalColumn measureColumn : allMeasureColumns) {
      PhysicalTable physicalTable = physicalTableRouter.getMeasurePhysicalTable(measureColumn);
      measurePhysicalTables.add(physicalTable);
    }
    // Zero or one distinct measure table counts as the same table.
    boolean samePhysicalTable = measurePhysicalTables.size() < 2;
    // without measures, all dimension columns must share at least one physical table
    if (allMeasureColumns.isEmpty()) {
      Set<String> physicalTableNames = new HashSet<>();
      boolean first = true;
      for (LogicalColumn dimensionColumn : allDimensionColumns) {
        List<PhysicalTable> physicalTables = DataModelUtils.getPhysicalTables(dataModel, logicalTable, dimensionColumn);
        // The first dimension seeds the name set and each later one intersects it. Example: d1 in
        // {t1, t2} and d2 in {t2, t3} leave {t2}, so the result stays true.
        if (first) {
          first = false;
          physicalTables.forEach(table -> physicalTableNames.add(table.getName()));
        }
        else {
          Set<String> newPhysicalTableNames = new HashSet<>();
          physicalTables.forEach(table -> {
            if (physicalTableNames.contains(table.getName())) {
              newPhysicalTableNames.add(table.getName());
            }
          });
          physicalTableNames.clear();
          physicalTableNames.addAll(newPhysicalTableNames);
        }
      }

      // An empty intersection, or no dimensions at all, makes the result false.
      if (physicalTableNames.isEmpty()) {
        samePhysicalTable = false;
      }
    }

    return samePhysicalTable;
  }

  /**
   * Records the order-by field names and which of them resolve to logical columns.
   */
  class OrderByAnalysis {
    List<LogicalColumn> logicalColumns;
    List<String> orderByStrings = new ArrayList<>(2);
    boolean nothing = false;
    boolean hasAlias = false;

    boolean isPresent() {
      return !nothing;
    }

    void analysis() {
      List<SortItem> sortItems = queryStruct.getOrderBySortItems();
      // A null or empty order by marks the analysis absent and leaves logicalColumns null.
      if (sortItems == null || sortItems.size() == 0) {
        nothing = true;
        return;
      }

      // The field-only check runs before the names are extracted.
      ExpressionUtils.checkOrderByItemsOnlyField(queryStruct.getOrderBySortItems());

      List<String> fieldNames = ExpressionUtils.extractSortFieldNames(queryStruct.getOrderBySortItems());

      logicalColumns = new ArrayList<>(sortItems.size());
      for (String fieldName : fieldNames) {
        LogicalColumn column = logicalTable.getColumn(fieldName);

        // A name with no logical column is treated as an alias: hasAlias is set and only resolved
        // columns are kept, but orderByStrings still holds every name in order.
        if (column == null) {
          hasAlias = true;
        }
        else {
          logicalColumns.add(column);
        }

        orderByStrings.add(fieldName);
      }
    }
  }

  /**
   * Classifies each select item by its columns and the physical tables of its measures, and
   * indexes aliased items by alias.
   */
  class SelectAnalysis {
    List<ExpressionTermAnalysis> expressionTermAnalysisList = new ArrayList<>();
    // the expression term analysis ref by alias
    Map<String, ExpressionTermAnalysis> alias2ExpressionTermAnalysisMap = new HashMap<>();

    void analysis() {
      for (SingleColumn singleColumn : queryStruct.getSelectItems()) {
        Expression expressionTerm = singleColumn.getExpression();
        // The alias string is taken from the identifier's toString(); unaliased items get null and
        // are not indexed.
        String alias = singleColumn.getAlias().isPresent() ? singleColumn.getAlias().get().toString() : null;

        List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm);
        List<LogicalColumn> dimensionColumns = logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());
        List<LogicalColumn> measureColumns = logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.MEASURE).collect(Collectors.toList());
        // Only measures decide samePhysicalTable here; an item whose measures resolve to zero or
        // one table counts as same-table.
        Set<PhysicalTable> physicalTables = new HashSet<>(measureColumns.size());
        for(LogicalColumn measureColumn : measureColumns){
          PhysicalTable physicalTable = physicalTableRouter.getMeasurePhysicalTable(measureColumn);
          physicalTables.add(physicalTable);
        }
        boolean samePhysicalTable = physicalTables.size() < 2;

        ExpressionTermAnalysis expressionTermAnalysis = new ExpressionTermAnalysis(expressionTerm, logicalColumns, dimensionColumns, measureColumns, samePhysicalTable);
        expressionTermAnalysisList.add(expressionTermAnalysis);

        if (alias != null) {
          // If two items share an alias, the later one replaces the earlier one in the map.
          alias2ExpressionTermAnalysisMap.put(alias, expressionTermAnalysis);
        }
      }
    }

    /**
     * True if any select item divides with a measure on either side.
     */
    public boolean hasDivideExpression() {
      return expressionTermAnalysisList.stream().anyMatch(expressionTermAnalysis -> expressionTermAnalysis.hasMeasureDivided);
    }
  }

  /**
   * Splits the where clause into terms, classifies each one, records which terms use select
   * aliases, and requires every filtered measure's table to hold every filtered dimension.
   */
  class WhereAnalysis {
    Map<Expression, List<LogicalColumn>> expressionTerm2LogicalColumnList = new HashMap<>();
    List<ExpressionTermAnalysis> expressionTermAnalysisList = new ArrayList<>();
    Map<Expression, ExpressionTermAnalysis> expressionTermAnalysisMap = new HashMap<>();
    /**
     * Filled as measures are met; a measure used in several terms maps to the table the router
     * returns for it.
     */
    Map<LogicalColumn, PhysicalTable> measureColumn2PhysicalTableMap = new HashMap<>();
    List<LogicalColumn> allMeasureColumns;
    List<LogicalColumn> allDimensionColumns;

    boolean nothing = false;

    // where expression terms that reference select item aliases
    List<Expression> refSelectItemExpression = new ArrayList<>(1);

    boolean isPresent() {
      return !nothing;
    }

    /**
     * False before analysis, when there is no where clause, or when no term uses a measure.
     */
    boolean hasMeasureFilter() {
      return allMeasureColumns != null && !allMeasureColumns.isEmpty();
    }

    void analysis() {
      Expression expression = queryStruct.getWhereExpression();
      if (expression == null) {
        nothing = true;
        return;
      }

      List<Expression> expressionTerms = ExpressionUtils.extractWhereExpressionTerms(queryStruct.getWhereExpression());

      for (Expression expressionTerm : expressionTerms) {
        // check expression term in select items
        List<String> fieldNames = ExpressionUtils.extractFieldName(expressionTerm);
        // A field name counts as a select reference only when it exactly matches a select alias
        // key.
        List<String> refSelectFieldNames = fieldNames.stream().filter(fieldName -> selectAnalysis.alias2ExpressionTermAnalysisMap.containsKey(fieldName)).collect(Collectors.toList());
        if (refSelectFieldNames.size() > 0) {
          refSelectItemExpression.add(expressionTerm);
        }

        List<LogicalColumn> logicalColumns = ExpressionUtils.extractLogicalColumns(logicalTable, expressionTerm);
        expressionTerm2LogicalColumnList.put(expressionTerm, logicalColumns);
        List<LogicalColumn> dimensionColumns = logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.DIMENSION).collect(Collectors.toList());
        List<LogicalColumn> measureColumns = logicalColumns.stream().filter(logicalColumn -> logicalColumn.getKind() == ColumnKind.MEASURE).collect(Collectors.toList());
        Set<PhysicalTable> physicalTables = new HashSet<>(measureColumns.size());
        for(LogicalColumn measureColumn : measureColumns){
          PhysicalTable physicalTable = physicalTableRouter.getMeasurePhysicalTable(measureColumn);
          physicalTables.add(physicalTable);
          measureColumn2PhysicalTableMap.put(measureColumn, physicalTable);
        }
        boolean samePhysicalTable = physicalTables.size() < 2;

        ExpressionTermAnalysis expressionTermAnalysis = new ExpressionTermAnalysis(expressionTerm, logicalColumns, dimensionColumns, measureColumns, samePhysicalTable);
        expressionTermAnalysis.setRefSelectFieldNames(refSelectFieldNames);
        expressionTermAnalysisList.add(expressionTermAnalysis);
        expressionTermAnalysisMap.put(expressionTerm, expressionTermAnalysis);
      }

      // flatMap keeps duplicates, so a column used in two terms appears twice here.
      allMeasureColumns = expressionTermAnalysisList.stream().flatMap(termAnalysis -> termAnalysis.measureColumns.stream()).collect(Collectors.toList());
      allDimensionColumns = expressionTermAnalysisList.stream().flatMap(termAnalysis -> termAnalysis.dimensionColumns.stream()).collect(Collectors.toList());

      // check dimension column and measure column same physical raw table
      StringBuilder exceptionMessage = new StringBuilder();
      // Every non-calculated measure is checked against every dimension across all terms, and all
      // mismatches are gathered before a single throw. Example: measure m on t1 with dimensions d1
      // (in t1) and d2 (only in t2) yields one message line, for m and d2.
      for (LogicalColumn measureColumn : allMeasureColumns) {
        if(measureColumn.isCalculatedExpressionColumn()){
          continue;
        }
        PhysicalTable physicalTable = measureColumn2PhysicalTableMap.get(measureColumn);
        for (LogicalColumn dimensionColumn : allDimensionColumns) {
          boolean covered = DataModelUtils.checkLogicColumnHasPhysicTable(dataModel, logicalTable, dimensionColumn, physicalTable);
          if(!covered){
            exceptionMessage.append(String.format("Where condition error: measure %s and dimension column %s not in the same physical table.", measureColumn.getName(), dimensionColumn.getName()));
            exceptionMessage.append("\n");
          }
        }
      }
      if(exceptionMessage.length() > 0){
        throw new SqlEngineException(exceptionMessage.toString());
      }
    }
  }

  /**
   * Per-term facts shared by select and where analysis; both flags are computed once in the
   * constructor.
   */
  class ExpressionTermAnalysis {
    final Expression originalExpression;
    final List<LogicalColumn> logicalColumns;
    final List<LogicalColumn> dimensionColumns;
    final List<LogicalColumn> measureColumns;
    final boolean samePhysicalTable;
    final boolean hasMeasureDivided;
    final boolean hasSpecialAggInExpression;
    /**
     * Left empty here and kept mutable so callers can add physical tables to it.
     */
    List<PhysicalTable> useOriginalExpressionInPhysicalTable = new ArrayList<>();

    private List<String> refSelectFieldNames;

    public ExpressionTermAnalysis(Expression originalExpression, List<LogicalColumn> logicalColumns, List<LogicalColumn> dimensionColumns, List<LogicalColumn> measureColumns, boolean samePhysicalTable) {
      this.originalExpression = originalExpression;
      this.logicalColumns = logicalColumns;
      this.dimensionColumns = dimensionColumns;
      this.measureColumns = measureColumns;
      this.samePhysicalTable = samePhysicalTable;

      // check has measure divided
      this.hasMeasureDivided = checkHasDivided(originalExpression);
      // detected special agg
      this.hasSpecialAggInExpression = checkHasSpecialAggInExpression(originalExpression);
    }

    private boolean checkHasSpecialAggInExpression(Expression originalExpression) {
      // A bare identifier never counts, even when its column is a special aggregation column; only
      // compound expressions are scanned.
      if(originalExpression instanceof Identifier){
        return false;
      }
      return ExpressionUtils.extractLogicalColumns(logicalTable, originalExpression).stream().anyMatch(LogicalColumn::isSpecialAggColumn);
    }

    private boolean checkHasDivided(Expression originalExpression) {
      List<Object> context = new ArrayList<>();
      // The visitor adds one entry for each division with a measure on either side, and the super
      // call descends into the children so nested divisions are found. Example: m1 / (m2 / 2) adds
      // two entries, while d / 2 with a dimension d adds none.
      new DefaultExpressionTraversalVisitor<Void, List<Object>>() {
        @Override
        protected Void visitArithmeticBinary(ArithmeticBinaryExpression node, List<Object> context) {

          if (node.getOperator() == ArithmeticBinaryExpression.Operator.DIVIDE
                  && (ExpressionUtils.extractLogicalMeasureColumns(logicalTable, node.getLeft()).size() > 0
                  || ExpressionUtils.extractLogicalMeasureColumns(logicalTable, node.getRight()).size() > 0)) {
            context.add(node.getOperator());
          }

          return super.visitArithmeticBinary(node, context);
        }
      }.process(originalExpression, context);

      return context.size() > 0;
    }

    public boolean hasDivideExpression() {
      return hasMeasureDivided;
    }

    public boolean hasSpecialAggExpression(){
      return this.hasSpecialAggInExpression;
    }

    /**
     * Needs the measure flag and every column to match the table; a term with no columns, such as
     * a constant, matches any table.
     */
    public boolean isSamePhysicalTable(PhysicalTable physicalTable) {
      if (!samePhysicalTable) {
        return false;
      }
      if (logicalColumns.isEmpty()) {
        return true;
      }
      return logicalColumns.stream().allMatch(logicalColumn -> logicalColumnMatchPhysicalTable(logicalColumn, physicalTable));
    }

    private boolean logicalColumnMatchPhysicalTable(LogicalColumn logicalColumn, PhysicalTable physicalTable) {
      // A dimension may live in several physical tables, whereas a measure matches only the single
      // table the router assigned it.
      if (logicalColumn.getKind() == ColumnKind.DIMENSION) {
        return DataModelUtils.getPhysicalTables(dataModel, logicalTable, logicalColumn).contains(physicalTable);
      }
      else {
        return physicalTable.equals(physicalTableRouter.getMeasurePhysicalTable(logicalColumn));
      }
    }

    /**
     * Unlike isSamePhysicalTable, one matching column is enough; a term with no columns matches
     * any table.
     */
    public boolean hasPhysicalTable(PhysicalTable physicalTable) {
      if(logicalColumns.isEmpty()) {
        return true;
      }
      return logicalColumns.stream().anyMatch(logicalColumn -> logicalColumnMatchPhysicalTable(logicalColumn, physicalTable));
    }

    /**
     * Returns the term's columns that match the given table, in their original order.
     */
    public List<LogicalColumn> getLogicalColumnByPhysicalTableName(PhysicalTable physicalTable) {
      return logicalColumns.stream().filter(logicalColumn -> logicalColumnMatchPhysicalTable(logicalColumn, physicalTable)).collect(Collectors.toList());
    }

    public void setRefSelectFieldNames(List<String> refSelectFieldNames){
      this.refSelectFieldNames = refSelectFieldNames;
    }

    public List<String> getRefSelectFieldNames(){
      return this.refSelectFieldNames;
    }

    public boolean hasRefSelectFieldNames(){
      // Null means setRefSelectFieldNames was never called, which is the case for select terms.
      return this.refSelectFieldNames != null && !this.refSelectFieldNames.isEmpty();
    }
  }

  /**
   * True when each column lies in at least one of the given tables, and always true for no
   * columns. Example: columns a in {t1} and b in {t2, t3} with tables [t1, t3] give true.
   */
  static boolean hasAllPhysicalTable(DataModel dataModel, LogicalTable logicalTable, List<LogicalColumn> logicalColumns, List<PhysicalTable> physicalTables) {
    if (logicalColumns.isEmpty()) {
      return true;
    }
    return logicalColumns.stream().allMatch(logicalColumn -> physicalTables.stream().anyMatch(physicalTable ->
            DataModelUtils.getPhysicalTables(dataModel, logicalTable, logicalColumn).contains(physicalTable)));
  }
}

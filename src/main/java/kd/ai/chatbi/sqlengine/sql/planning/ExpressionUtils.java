/*
 * Splits, joins and inspects SQL expression trees for query planning: WHERE conditions are
 * flattened into AND conjuncts and rebuilt, identifiers are collected as field names and resolved
 * to columns of a LogicalTable, and ORDER BY keys are checked to be bare fields. Two rewriters
 * replace identifiers, one with physical column names of a chosen physical table and one with the
 * parsed text of calculated columns. trimTrueLiteral simplifies away true terms bottom-up. The
 * top-level utility methods are static, and the nested visitors and rewriters hold only the list
 * or map they are built with.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.DefaultExpressionTraversalVisitor;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

public class ExpressionUtils {


    /**
     * Returns the conjuncts of a condition, flattening nested ANDs at any depth; e.g. (a AND (b
     * AND c)) AND (d OR e) gives [a, b, c, d OR e]. Any other root, including an OR, comes back as
     * a one-element list, and a null input yields a list holding null. createWhereExpression
     * reverses this.
     */
    public static List<Expression> extractWhereExpressionTerms(Expression whereExpression)
    {
        ArrayList<Expression> collector = new ArrayList<>();
        // only a top-level AND may be split into separate conjuncts
        if (whereExpression instanceof LogicalExpression
                && ((LogicalExpression) whereExpression).getOperator() == LogicalExpression.Operator.AND){
            CollectWhereExpressionTermsVisitor visitor = new CollectWhereExpressionTermsVisitor(collector);
            visitor.process(whereExpression);
        }else{
            collector.add(whereExpression);
        }
        return collector;
    }

    /**
     * Collects the identifier names found anywhere inside each sort key into one shared list, so a
     * key such as a + b contributes both names.
     */
    public static List<String> extractSortFieldNames(List<SortItem> sortItems){
        List<String> result = new ArrayList<>();
        for(SortItem sortItem:sortItems){
            extractFieldName(sortItem.getSortKey(),result);
        }
        return result;
    }

    public static List<Expression> extractOrderByExpressions(List<SortItem> sortItems){
        return sortItems.stream().map(sortItem -> sortItem.getSortKey()).collect(Collectors.toList());
    }

    /**
     * Throws SqlEngineException naming the first sort key that is not a bare identifier; an empty
     * list passes.
     */
    public static void checkOrderByItemsOnlyField(List<SortItem> sortItems){
        isOnlyField(extractOrderByExpressions(sortItems), true,"Order by item is not field: %s");
    }

    public static boolean isIdentifier(Expression expression)
    {
        return  expression instanceof Identifier;
    }

    /**
     * Looks the identifier's value up by name; for an unknown name the result is whatever
     * getColumn returns.
     */
    public static LogicalColumn toLogicalColumn(Identifier identifier, LogicalTable logicalTable){
        return logicalTable.getColumn(identifier.getValue());
    }

    /**
     * 检测表达式列表中的项目是否都是列名
     * @param expressions  表达式列表
     * @param throwException  如果非所有项目都是列名的情况下是否抛出异常
     *                        true：如果非所有项目都是列名的情况下抛出异常
     *                        false： 当所有项目是否都是列名均返回
     * @param errorMessage   错误信息
     * @return  只有所有项目都是列名时才返回true  ，表达式为空则返回true
     */
    public static boolean isOnlyField(List<Expression> expressions, boolean throwException,String errorMessage){
        // Stops at the first non-identifier and either throws with errorMessage formatted on that
        // expression's text or returns false.
        for(Expression expression:expressions){
          if(!(expression instanceof  Identifier)){
              if(throwException) {
                  throw new SqlEngineException(String.format(errorMessage, expression.toString()));
              }else{
                 return false;
             }
          }
        }
        return true;
    }

    public static List<String> extractFieldName(Expression expression)
    {
        List<String> result = new ArrayList<>();
        extractFieldName(expression, result);
        return result;
    }

    /**
     * Names with no matching column in the table are dropped, so the result can be shorter than
     * the list of field names.
     */
    public static List<LogicalColumn> extractLogicalColumns(LogicalTable logicalTable, Expression expression)
    {
        List<String> fieldNames = extractFieldName(expression);
        return   fieldNames.stream()
                .map(fieldName -> logicalTable.getColumn(fieldName))
                .filter(logicalColumn -> logicalColumn != null)
                .collect(Collectors.toList());
    }

    /**
     * Same lookup as extractLogicalColumns, then keeps only the columns that report themselves as
     * measures.
     */
    public static List<LogicalColumn> extractLogicalMeasureColumns(LogicalTable logicalTable, Expression expression)
    {
        List<String> fieldNames = extractFieldName(expression);
        return fieldNames.stream()
                .map(fieldName -> logicalTable.getColumn(fieldName))
                .filter(logicalColumn -> logicalColumn != null)
                .filter(LogicalColumn::isMeasureColumn)
                .collect(Collectors.toList());
    }


    /**
     * Appends to the caller's list, so repeated calls accumulate names across expressions.
     */
    public static void extractFieldName(Expression expression, List<String> collector){
           new CollectFieldNameVisit(collector).process(expression);
    }

    /**
     * Only a bare identifier converts; a literal, function call or arithmetic expression gives
     * empty.
     */
    public static Optional<String> tryConvertToFieldName(Expression expression){
        if(expression instanceof Identifier){
            return Optional.of(((Identifier)expression).getValue());
        }
        return Optional.empty();
    }

    /**
     * If the name is not a column, getColumn's null result makes Optional.map return empty.
     */
    public static Optional<LogicalColumn> tryConvertToLogicalColumn(Expression expression,LogicalTable logicalTable){
        return tryConvertToFieldName(expression)
                .map(fieldName -> logicalTable.getColumn(fieldName));
    }


    public static class CollectFieldNameVisit extends DefaultExpressionTraversalVisitor<Void,Void>
    {
        private final List<String> collector;
        public CollectFieldNameVisit(List<String> collector)
        {
            this.collector = collector;
        }

        /**
         * Records identifiers only; other node types are walked by the default traversal, so
         * identifiers nested in functions or operators are reached. The presence check uses the
         * identifier's value while the stored entry is its toString form.
         */
        @Override
        protected Void visitIdentifier(Identifier node, Void context)
        {
            String name = node.getValue();
            if(!collector.contains(name)) {
                collector.add(node.toString());
            }
            return null;
        }
    }

    public static class CollectWhereExpressionTermsVisitor extends DefaultExpressionTraversalVisitor<Void,Void>
    {
        private final List<Expression> collector;
        public CollectWhereExpressionTermsVisitor(List<Expression> collector)
        {
            this.collector = collector;
        }

        /**
         * A term that is itself an AND is processed recursively, while any other term, including
         * an OR with ANDs inside it, is kept whole as one conjunct.
         */
        @Override
        protected Void visitLogicalExpression(LogicalExpression node,Void context){
           node.getTerms().stream().forEach((expression -> {
               if(expression instanceof LogicalExpression
                       &&((LogicalExpression)expression).getOperator()==LogicalExpression.Operator.AND) {
                   process(expression,context);
               }else {
                   collector.add(expression);
               }
           }));
            return null;
        }
    }

    public static class ColumnReplaceExpressionRewriter extends ExpressionRewriter<Void> {

        private final Map<String, String> columnMap;

        /**
         * Like create, but only columns whose type equals DIMENSION ignoring case get a mapping,
         * so identifiers of measures and other columns keep their logical names.
         */
        public static ColumnReplaceExpressionRewriter createForDimension(LogicalTable logicalTable, PhysicalTable physicalTable){
            Map<String, String> columnMap = new HashMap<>();
            logicalTable.getColumns()
                    .stream()
                    .filter(column -> column.getType().equalsIgnoreCase("DIMENSION"))
                    .forEach(column -> column.getMappings().stream().filter((mapping) -> mapping.getPhysicalTable().equals(physicalTable.getName()))
                            .map((mapping) -> mapping.getPhysicalColumnName())
                            .findFirst().ifPresent((physicalColumnName) -> {
                                columnMap.put(column.getName(), physicalColumnName);
                            }));

            return new ColumnReplaceExpressionRewriter(columnMap);
        }


        /**
         * For each logical column, takes the first mapping whose physical table name equals
         * physicalTable's name; columns with no such mapping are absent from the map and left
         * untouched by rewriteIdentifier.
         */
        public static ColumnReplaceExpressionRewriter create(LogicalTable logicalTable,PhysicalTable  physicalTable){
            Map<String, String> columnMap = new HashMap<>();

            logicalTable.getColumns()
                    .stream()
                    .forEach(column -> {
                        column.getMappings().stream().filter((mapping) -> mapping.getPhysicalTable().equals(physicalTable.getName()))
                                .map((mapping) -> mapping.getPhysicalColumnName())
                                .findFirst().ifPresent((physicalColumnName) -> {
                                    columnMap.put(column.getName(), physicalColumnName);
                                });
                    });


            return new ColumnReplaceExpressionRewriter(columnMap);
        }

        public ColumnReplaceExpressionRewriter(Map<String, String> columnMap) {
            this.columnMap = columnMap;
        }

        /**
         * Builds a new identifier from the mapped physical name, e.g. with the map {amount ->
         * f_amt} the expression sum(amount) becomes sum(f_amt); unmapped names return the same
         * node.
         */
        @Override
        public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
            String columnName = node.getValue();

            if (columnMap.containsKey(columnName)) {
                String physicalColumnName = columnMap.get(columnName);
                return new Identifier(physicalColumnName);
            }
            return node;
        }
    }

    public static class CalculateExpressionColumnReplaceRewriter extends ExpressionRewriter<Void> {

        private final Map<String, String> columnMap;
        private final QueryContext queryContext;

        /**
         * Maps each calculated column's name to its expression text; getCalculate().get() requires
         * every column passing isCalculatedExpressionColumn to carry a calculation.
         */
        public CalculateExpressionColumnReplaceRewriter(QueryContext queryContext,LogicalTable logicalTable){
            columnMap = new HashMap<>();
            this.queryContext = queryContext;
            logicalTable.getColumns()
                    .stream()
                    .filter(LogicalColumn::isCalculatedExpressionColumn)
                    .forEach(column -> columnMap.put(column.getName(),column.getCalculate().get().getExpression()));
        }

        @Override
        public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
            String columnName = node.getValue();

            if (columnMap.containsKey(columnName)) {
                String expression = columnMap.get(columnName);
                // Parentheses keep the precedence of the substituted text: with profit = revenue -
                // cost, profit * 2 becomes (revenue - cost) * 2 rather than revenue - cost * 2.
                expression = "("+expression+")";
                // Parses afresh on every occurrence, so each replaced identifier gets its own
                // expression tree.
                return queryContext.getSqlParser().createExpression(expression);
            }
            return node;
        }
    }

    /**
     * Null or empty yields null, meaning no filter; one term is returned as is; two or more become
     * a single flat AND over the list.
     */
    public static Expression createWhereExpression(List<Expression> whereExpressionList){
        if(whereExpressionList==null || whereExpressionList.isEmpty()){
            return null;
        }else if(whereExpressionList.size()==1){
            return whereExpressionList.get(0);
        }else{
            return new LogicalExpression(LogicalExpression.Operator.AND,whereExpressionList);
        }
    }

    /**
     * Removes terms whose text is "true" from AND expressions, and turns an OR holding such a term
     * into true. Returns null when the whole condition reduces to true, meaning no filter.
     */
    public static Expression trimTrueLiteral(Expression expression) {
        if (expression == null) {
            return null;
        }
        expression = ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter<Object>() {
                @Override
                public Expression rewriteLogicalExpression(LogicalExpression node, Object context, ExpressionTreeRewriter<Object> treeRewriter) {
                    // The operator is read before the rewrite; children are rewritten first, so a
                    // true produced inside a nested term is seen here. E.g. in a AND (b OR true)
                    // the inner OR becomes true, then the AND drops it and returns a.
                    LogicalExpression.Operator operator = node.getOperator();
                    node = treeRewriter.defaultRewrite(node, context);
                    List<Expression> children = node.getTerms();
                    List<Expression> newChildren = new ArrayList<>();
                    Iterator iterator = children.iterator();

                    while(iterator.hasNext()) {
                        Expression child = (Expression)iterator.next();
                        // Compared by printed text, so any term that prints as true counts, not
                        // only a BooleanLiteral.
                        if (!child.toString().equals("true")) {
                            newChildren.add(child);
                        } else if (operator == LogicalExpression.Operator.OR) {
                            // An OR with a true term is itself true.
                            return new BooleanLiteral("true");
                        }
                    }

                    // Every term was true, e.g. true AND true, so the node itself becomes true; a
                    // single survivor replaces the node so no one-term AND is built.
                    if (newChildren.isEmpty()) {
                        return new BooleanLiteral("true");
                    } else if (newChildren.size() == 1) {
                        return newChildren.get(0);
                    } else {
                        return new LogicalExpression(operator, newChildren);
                    }
                }
            },expression);

        // A condition that reduced entirely to true maps to null, matching createWhereExpression's
        // null for no filter.
        return expression.toString().equals("true") ? null : expression;
    }
}

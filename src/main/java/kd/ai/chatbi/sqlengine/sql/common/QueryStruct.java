/*
 * Holds the parts of one single-table SELECT as mutable fields: select columns, WHERE, GROUP BY,
 * HAVING, ORDER BY, limit and table name. It converts them to and from the parser's
 * QuerySpecification tree. SQL text is produced by building that tree and passing it to
 * SqlFormatter, and copy round-trips through the same tree. The rewrite methods replace
 * expressions in place and recompute selectExpressions so it stays aligned with selectItems. The
 * KSQL methods rewrite date values in the WHERE clause of a copy, and checkAllLegalColumns
 * validates referenced names against a logical table.
 */
package kd.ai.chatbi.sqlengine.sql.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess.DateValueToKsqlExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SelectItem;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.Table;

/**
 * 极度简化的Ast sql对象。只保留一个原子SQL的查询接口
 */
public class QueryStruct {
    /**
     * Each entry carries an expression and an optional alias, and checkAllLegalColumns matches
     * unknown names against these aliases.
     */
    private List<SingleColumn> selectItems;
    /**
     * Derived list holding each select item's expression in the same order. Every assignment to
     * selectItems in this class recomputes it.
     */
    private List<Expression> selectExpressions;
    /**
     * Null means no WHERE clause is emitted.
     */
    private Expression whereExpression;
    /**
     * Null and empty are treated alike: neither produces an ORDER BY.
     */
    private List<SortItem> orderBySortItems;
    /**
     * Zero means no LIMIT clause, and constructors without a limit parameter leave it at zero.
     */
    private int limit;
    /**
     * Null produces a query with no FROM clause.
     */
    private String tableName;
    /**
     * A single grouping element; toQuerySpecification wraps it as the only element of the GROUP
     * BY.
     */
    private SimpleGroupBy groupBy;
    /**
     * Null means no HAVING clause is emitted.
     */
    private Expression havingExpression;


    /**
     * The constructors differ only in which clauses they set. Fields they leave unset stay null or
     * zero, and those clauses are omitted from generated SQL.
     */
    public QueryStruct(List<SingleColumn> selectItems, Expression whereExpression,
                       List<SortItem> orderBySortItems, int limit) {
        this.selectItems = selectItems;
        this.whereExpression = whereExpression;
        this.orderBySortItems = orderBySortItems;
        this.limit = limit;
        // selectItems must not be null, because it is streamed immediately to derive
        // selectExpressions.
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public QueryStruct(List<SingleColumn> selectItems, Expression whereExpression,
                       String tableName) {
        this.selectItems = selectItems;
        this.whereExpression = whereExpression;
        this.tableName = tableName;
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public QueryStruct(List<SingleColumn> selectItems, Expression whereExpression,
                       List<SortItem> orderBySortItems, int limit,
                       String tableName) {
        this.selectItems = selectItems;
        this.whereExpression = whereExpression;
        this.orderBySortItems = orderBySortItems;
        this.limit = limit;
        this.tableName = tableName;
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public QueryStruct(List<SingleColumn> selectItems,
                       Expression whereExpression,
                       SimpleGroupBy groupBy,
                       String tableName) {
        this.selectItems = selectItems;
        this.whereExpression = whereExpression;
        this.tableName = tableName;
        this.groupBy = groupBy;
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public QueryStruct(List<SingleColumn> selectItems, Expression whereExpression,
                       List<SortItem> orderBySortItems, int limit,
                       String tableName, SimpleGroupBy groupBy, Expression havingExpression) {
        this.selectItems = selectItems;
        this.whereExpression = whereExpression;
        this.orderBySortItems = orderBySortItems;
        this.limit = limit;
        this.tableName = tableName;
        this.groupBy = groupBy;
        this.havingExpression = havingExpression;
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public List<SingleColumn> getSelectItems() {
        return selectItems;
    }

    /**
     * Builds a new tree on every call, turning each null or empty part into Optional.empty so the
     * formatter skips that clause. The argument between ORDER BY and LIMIT is always left empty.
     */
    public QuerySpecification toQuerySpecification() {
        // The first argument, false, builds a non-DISTINCT select. The items are collected into a
        // new list so the tree does not share this object's list.
        Select select = new Select(false, selectItems.stream().collect(Collectors.toList()));
        Optional<Relation> from = tableName == null ? Optional.empty() :
                Optional.of(new Table(QualifiedName.of(tableName)));
        Optional<Expression> where = whereExpression == null ? Optional.empty() :
                Optional.of(whereExpression);
        // Because an empty list is dropped here, fromQuerySpecification later turns it back into
        // an empty list, not null.
        Optional<OrderBy> orderBy = orderBySortItems == null || orderBySortItems.isEmpty() ? Optional.empty() :
                Optional.of(new OrderBy(orderBySortItems));
        Optional<Expression> having = havingExpression == null ? Optional.empty() :
                Optional.of(havingExpression);
        // For example, a limit of 100 becomes LIMIT with the literal "100", and 0 omits the
        // clause.
        Optional<Node> limit = this.limit == 0 ? Optional.empty() : Optional.of(
                new Limit(new LongLiteral(String.valueOf(this.limit))));
        // The stored SimpleGroupBy becomes the sole grouping element, with the flag false.
        Optional<GroupBy> groupBy = this.groupBy == null ? Optional.empty() :
                Optional.of(new GroupBy(false, Collections.singletonList(this.groupBy)));

        return new QuerySpecification(select, from,
                where,
                groupBy,
                having,
                orderBy,
                Optional.empty(),
                limit);
    }

    /**
     * The tree is rebuilt on each call, so any field changes made through setters show up in the
     * output.
     */
    public String toSql()   {
        QuerySpecification querySpecification = toQuerySpecification();
        return SqlFormatter.formatSql(querySpecification);
    }

    /**
     * Only the WHERE clause is rewritten, and on a copy, so this object keeps its original date
     * values. Without a WHERE clause the plain SQL is returned.
     */
    public String toKsql(QueryContext queryContext) {
        if (whereExpression != null) {
            QueryStruct queryStruct = copy();

            DateValueToKsqlExpressionRewriter rewriter =
                    new DateValueToKsqlExpressionRewriter(queryContext, tableName);
            // The rewritten expression replaces only the copy's WHERE; every other clause of the
            // copy is formatted as it came out of copy().
            queryStruct.whereExpression = ExpressionTreeRewriter.rewriteWith(rewriter, whereExpression, queryContext);
            return queryStruct.toSql();
        } else {
            return toSql();
        }
    }

    /**
     * Runs the same rewrite as toKsql but returns the structure instead of text. When there is no
     * WHERE clause it returns this object itself, not a copy, so mutating the result then changes
     * the original.
     */
    public QueryStruct convertToKsql(QueryContext queryContext) {
        if (whereExpression != null) {
            QueryStruct queryStruct = copy();

            DateValueToKsqlExpressionRewriter rewriter =
                    new DateValueToKsqlExpressionRewriter(queryContext, tableName);
            queryStruct.whereExpression = ExpressionTreeRewriter.rewriteWith(rewriter, whereExpression, queryContext);
            return queryStruct;
        } else {
            return this;
        }
    }

    /**
     * Round-trips through a QuerySpecification, so the copy has new lists but reaches only as deep
     * as that tree does. An ORDER BY that was null or empty comes back as an empty list.
     */
    public QueryStruct copy() {
        QuerySpecification querySpecification = toQuerySpecification();
        return fromQuerySpecification(querySpecification);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public SimpleGroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(SimpleGroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public Expression getHavingExpression() {
        return havingExpression;
    }

    public void setHavingExpression(Expression havingExpression) {
        this.havingExpression = havingExpression;
    }

    public Expression getWhereExpression() {
        return whereExpression;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSelectItems(List<SingleColumn> selectItems) {
        this.selectItems = selectItems;
        this.selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    public List<Expression> getSelectExpressions() {
        return selectExpressions;
    }

    public List<SortItem> getOrderBySortItems() {
        return orderBySortItems;
    }

    /**
     * Collects field names from the select expressions, WHERE and ORDER BY; GROUP BY and HAVING
     * are not checked. Throws SqlEngineException on the first name that is neither a column of the
     * logical table nor a select alias.
     */
    public void checkAllLegalColumns(LogicalTable logicalTable) {
        // One collector is shared by the visitor across all process calls, so names from every
        // clause accumulate in one list before checking.
        List<String> colletor = new ArrayList<>();
        ExpressionUtils.CollectFieldNameVisit visit =
                new ExpressionUtils.CollectFieldNameVisit(colletor);

        for (Expression expression : selectExpressions) {
            visit.process(expression);
        }

        if (whereExpression != null) {
            visit.process(whereExpression);
        }

        if (orderBySortItems != null) {
            for (SortItem sortItem : orderBySortItems) {
                visit.process(sortItem);
            }
        }

        for (String fieldName : colletor) {
            LogicalColumn column = logicalTable.getColumn(fieldName);
            // Aliases are compared ignoring case. For example, in SELECT amount AS total ... ORDER
            // BY TOTAL, "TOTAL" has no column but matches the alias and passes, while an unmatched
            // name throws.
            if (column == null) {
                // fieldName不是真实的表字段，可能是selectItem的别名
                boolean found = selectItems.stream().anyMatch(
                        singleColumn -> singleColumn.getAlias().isPresent()
                                && singleColumn.getAlias().get().getValue().equalsIgnoreCase(fieldName)
                );
                if (!found) {
                    throw new SqlEngineException("Illegal identifier: " + fieldName);
                }
            }
        }
    }

    /**
     * Rebuilds a QueryStruct from a parsed tree, rejecting any select item that is not a
     * SingleColumn with SqlEngineException.
     */
    public static QueryStruct fromQuerySpecification(QuerySpecification querySpecification) {
        List<SingleColumn> selectSingleColumns = new ArrayList<>();
        Select select = querySpecification.getSelect();
        for (SelectItem item : select.getSelectItems()) {
            if (item instanceof SingleColumn) {
                SingleColumn singleColumn = (SingleColumn) item;
                selectSingleColumns.add(singleColumn);
            } else {
                throw new SqlEngineException("not support select type " + item.getClass().getSimpleName());
            }
        }
        Expression where = querySpecification.getWhere().orElse(null);
        List<SortItem> sortItems = new ArrayList<>();
        // A missing ORDER BY leaves the list empty, never null.
        querySpecification.getOrderBy().ifPresent(orderBy -> sortItems.addAll(orderBy.getSortItems()));

        int limitRowCount = 0;
        if (querySpecification.getLimit().isPresent()) {
            // The limit node is assumed to be a Limit. Its long row count is narrowed to int, so a
            // count beyond int range does not keep its value.
            Limit limit = (Limit) querySpecification.getLimit().get();
            limitRowCount = (int) limit.getRowCountLong();
        }

        Expression having = querySpecification.getHaving().orElse(null);
        SimpleGroupBy groupBy = null;
        if (querySpecification.getGroupBy().isPresent()) {
            // Only the first grouping element is kept, and it must be a SimpleGroupBy or the cast
            // throws ClassCastException.
            groupBy = (SimpleGroupBy) querySpecification.getGroupBy().get().getGroupingElements().get(0);
        }

        String tableName = null;
        if (querySpecification.getFrom().isPresent()) {
            Relation relation = querySpecification.getFrom().get();
            // A sampled relation is unwrapped to its inner relation first. Any relation that is
            // still not a Table, such as a join, leaves tableName null.
            if (relation instanceof SampledRelation) {
                relation = ((SampledRelation) relation).getRelation();
            }
            if (relation instanceof Table) {
                tableName = ((Table) relation).getName().toString();
            }
        }

        return new QueryStruct(
                selectSingleColumns,
                where,
                sortItems,
                limitRowCount,
                tableName,
                groupBy,
                having);
    }

    public void setWhereExpression(Expression whereExpression) {
        this.whereExpression = whereExpression;
    }

    /**
     * Applies one column-name mapping to WHERE, HAVING, the select items, ORDER BY and GROUP BY.
     * It then refreshes selectExpressions so it matches the new select items.
     */
    public void rewriteColumnName(Map<String, String> columnMap) {
        ExpressionUtils.ColumnReplaceExpressionRewriter rewriter = new ExpressionUtils.ColumnReplaceExpressionRewriter(columnMap);

        whereExpression = ExpressionTreeRewriter.rewriteWith(rewriter, whereExpression);
        havingExpression = ExpressionTreeRewriter.rewriteWith(rewriter, havingExpression);

        selectItems = selectItems.stream()
                .map(singleColumn -> singleColumn.rewriteExpression(rewriter))
                .collect(Collectors.toList());
        // Recomputed because rewriting produces new SingleColumn objects, and the old expression
        // list would no longer match.
        selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());

        if (orderBySortItems != null) {
            orderBySortItems = orderBySortItems.stream()
                    .map(sortItem -> sortItem.rewriteExpression(rewriter))
                    .collect(Collectors.toList());
        }

        if (groupBy != null) {
            groupBy = groupBy.rewriteExpression(rewriter);
        }
    }

    /**
     * Rewrites only the select list with the caller's rewriter and keeps selectExpressions in
     * step; every other clause is left as it was.
     */
    public <C> void rewriteSelect(ExpressionRewriter<C> rewriter) {
        selectItems = selectItems.stream()
                .map(singleColumn -> singleColumn.rewriteExpression(rewriter))
                .collect(Collectors.toList());
        selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    /**
     * Rewrites only the select list, using a rewriter built from the query context and logical
     * table. WHERE, ORDER BY, GROUP BY and HAVING are not touched.
     */
    public void rewriteCalculateExpression(QueryContext queryContext, LogicalTable logicalTable) {
        ExpressionUtils.CalculateExpressionColumnReplaceRewriter rewriter =
                new ExpressionUtils.CalculateExpressionColumnReplaceRewriter(queryContext, logicalTable);

        selectItems = selectItems.stream()
                .map(singleColumn -> singleColumn.rewriteExpression(rewriter))
                .collect(Collectors.toList());
        selectExpressions = selectItems.stream().map(SingleColumn::getExpression).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Formats full SQL on every call, so printing or logging the object rebuilds the tree each
        // time.
        return toSql();
    }

}

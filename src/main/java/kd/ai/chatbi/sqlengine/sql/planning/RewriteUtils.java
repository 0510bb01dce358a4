/*
 * Static helpers that push expressions through ExpressionRewriter chains and build where clauses
 * for one physical table. They merge the user's where with the table's parsed filter strings or
 * with default filters from the query context, joined by AND.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.sqlengine.api.PhysicalTableFilterRule;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.parser.ParsingOptions;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;

public class RewriteUtils {

    /**
     * Applies the rewriters in argument order, each one to the previous output; with no rewriters
     * the input comes back unchanged.
     */
    public static Expression rewriteExpression(Expression expression, ExpressionRewriter... expressionRewriters) {
        for (ExpressionRewriter expressionRewriter : expressionRewriters) {
            expression = ExpressionTreeRewriter.rewriteWith(expressionRewriter, expression);
        }
        return expression;
    }

    public static Expression rewriteGroupByItem(Expression expression, ExpressionRewriter... expressionRewriters) {
        return rewriteExpression(expression, expressionRewriters);
    }

    public static SingleColumn rewriteSelectItem(SingleColumn selectItem, ExpressionRewriter... expressionRewriters) {
        Expression rewritenExpression = rewriteExpression(selectItem.getExpression(), expressionRewriters);
        // The rewritten expression keeps the original alias, or the original expression when there
        // is no alias, as its name. The cast requires that value to be an Identifier.
        return new SingleColumn(rewritenExpression, (Identifier) selectItem.getAliasOrExpression());
    }

    public static SortItem rewriteSortItem(SortItem sortItem, ExpressionRewriter... expressionRewriters) {
        Expression expression = rewriteExpression(sortItem.getSortKey(), expressionRewriters);
        // Keeps the original ordering and null ordering; only the key is rewritten.
        return new SortItem(expression, sortItem.getOrdering(), sortItem.getNullOrdering());
    }

    /**
     * Returns null when there is no where and the table has no filters. Example: where a=1 with
     * filters "b=2" and "c=3" gives AND(a=1, b=2, c=3), while a null where with a single filter
     * returns that filter alone.
     */
    public static Expression rewriteWhereExpression(PhysicalTable physicalTable, Expression whereExpression, SqlParser sqlParser, ExpressionRewriter... expressionRewriters) {
        // where
        Expression newExpression = null;
        if (whereExpression != null) {
            newExpression = rewriteExpression(whereExpression, expressionRewriters);
        }
        // physical filter
        List<String> physicalFilters = physicalTable.getFilters();
        if (physicalFilters.isEmpty()) {
            return newExpression;
        }
        // aggregation list
        List<Expression> list = new ArrayList<>(8);
        if (newExpression != null) {
            list.add(newExpression);
        }

        for (String physicalFilter : physicalFilters) {
            // Each filter string is parsed with default ParsingOptions, so a filter that fails to
            // parse fails the whole rewrite.
            Expression expression = sqlParser.createExpression(physicalFilter, new ParsingOptions());
            list.add(expression);
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        return new LogicalExpression(LogicalExpression.Operator.AND, list);
    }

    /**
     * Appends a table's default filters to the where unless the where already constrains those
     * fields. Without a rule for the table name, the where is returned as is.
     */
    public static Expression appendDefaultFilter(Expression whereExpression, QueryContext queryContext, PhysicalTable physicalTable) {
        PhysicalTableFilterRule physicalTableFilterRule = queryContext.getPhysicalTableFilterRule(physicalTable.getName()).orElse(null);

        if (physicalTableFilterRule != null) {
            // Copied, so removing fields below does not touch the rule's own map.
            Map<String, Object> defaultFilters = new HashMap<>(physicalTableFilterRule.getDefaultFilters());
            if (whereExpression != null) {
                // where中已包含的字段有·以下两种情况可以忽略：
                // 1. 该字段在where条件中已存在
                // 2. 该字段在where条件中存在其上级维度字段（包含上级的上级，递归求出某一级的全部上级）
                List<String> existColumnNames = new ArrayList<>(1);
                List<String> fieldNames = ExpressionUtils.extractFieldName(whereExpression);
                existColumnNames.addAll(fieldNames);
                // A default is dropped if its field is in the where or is an ancestor of a where
                // field. Example: defaults {a:1, c:"x"} and a where on b whose ancestors are [a]
                // leave only c = 'x'.
                for (String fieldName : fieldNames) {
                    Arrays.stream(physicalTableFilterRule.getAncestorFieldNames(fieldName)).forEach(existColumnNames::add);
                }
                existColumnNames.forEach(defaultFilters::remove);
            }
            // 遍历默认过滤条件生成表达式，并与where合并
            List<Expression> filterExpressionList = new ArrayList<>(defaultFilters.size());
            for (Map.Entry<String, Object> entry : defaultFilters.entrySet()) {
                String fieldName = entry.getKey();
                Object value = entry.getValue();
                // Integer and Long become LongLiteral; other Numbers, including Short, Double and
                // BigDecimal, become DecimalLiteral; anything else, including null, becomes a
                // StringLiteral of String.valueOf.
                if (value instanceof Integer || value instanceof Long) {
                    ComparisonExpression expression = new ComparisonExpression(ComparisonExpression.Operator.EQUAL,
                            new Identifier(fieldName), new LongLiteral(String.valueOf(value)));
                    filterExpressionList.add(expression);
                } else if (value instanceof Number) {
                    ComparisonExpression expression = new ComparisonExpression(ComparisonExpression.Operator.EQUAL,
                            new Identifier(fieldName), new DecimalLiteral(String.valueOf(value)));
                    filterExpressionList.add(expression);
                } else {
                    ComparisonExpression expression = new ComparisonExpression(ComparisonExpression.Operator.EQUAL,
                            new Identifier(fieldName), new StringLiteral(String.valueOf(value)));
                    filterExpressionList.add(expression);
                }
            }
            Expression defaultFilterExpression = ExpressionUtils.createWhereExpression(filterExpressionList);
            // When no default filter survives and this is null, the where is returned unchanged.
            if (defaultFilterExpression != null) {
                if (whereExpression != null) {
                    // The user's where stays on the left and the defaults on the right of one AND.
                    whereExpression = new LogicalExpression(LogicalExpression.Operator.AND, whereExpression, defaultFilterExpression);
                } else {
                    whereExpression = defaultFilterExpression;
                }
            }

        }
        return whereExpression;
    }
}

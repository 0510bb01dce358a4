/*
 * Rewrites single-argument date-part calls on one physical table's columns into the expression
 * text built for that column's stored format. The text is parsed back into a tree by the query
 * context's SQL parser. As an ExpressionRewriter rule it returns null to leave a call to the tree
 * rewriter, which then rewrites the call's children, and returns a parsed subtree to replace the
 * whole call.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.function.DateAggLevelFunctions;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;

/**
 * 把物理表日期列上的 year/quarter/month/day/dayofmonth(列) 改写成按列格式取子串的表达式，
 * 例如 yyyyMMdd 列上的 month(c) 变为 SUBSTRING(c, 5, 2)。
 */
public class DateFunctionToKsqlExpressionRewriter extends ExpressionRewriter<Object> {
    private final PhysicalTable physicalTable;
    private final QueryContext queryContext;

    public DateFunctionToKsqlExpressionRewriter(PhysicalTable physicalTable, QueryContext queryContext) {
        this.physicalTable = physicalTable;
        this.queryContext = queryContext;
    }

    @Override
    public Expression rewriteFunctionCall(FunctionCall node, Object context, ExpressionTreeRewriter<Object> treeRewriter) {
        String functionName = node.getName().toString();
        // Only a call like month(c) with exactly one bare column argument qualifies. month(c + 1)
        // or a two-argument call returns null, so the tree rewriter descends into its arguments
        // instead.
        if (!DateFunctions.contains(functionName) || node.getArguments().size() != 1
                || !(node.getArguments().get(0) instanceof Identifier)) {
            return null;
        }
        Identifier column = (Identifier) node.getArguments().get(0);
        PhysicalColumn physicalColumn = physicalTable.getColumn(column.getValue());
        // A name not found on the table gives a null column, and a column without a date format
        // gives a null format. Both leave the call unchanged rather than failing.
        String dateFormat = physicalColumn == null ? null : DateAggLevelFunctions.getDateFormat(physicalColumn);
        if (dateFormat == null) {
            return null;
        }
        String expression = DateAggLevelFunctions.createDatePartExpression(functionName, dateFormat, column.toString());
        // A recognised date function on a column with a format, but with no expression for that
        // pair, throws. The query stops here instead of passing the call through unrewritten.
        if (expression == null) {
            throw new SqlEngineException(String.format("Unsupported function %s on date format %s.", functionName, dateFormat));
        }
        // The parsed subtree replaces the whole call, and the tree rewriter does not walk it
        // again, so this rule is not applied to its own output.
        return queryContext.getSqlParser().createExpression(expression);
    }
}

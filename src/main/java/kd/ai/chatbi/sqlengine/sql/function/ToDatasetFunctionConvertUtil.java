/*
 * Strips aggregate calls from an expression, so the DataSet can compute it per row and aggregate
 * afterwards. A call is stripped only when it has exactly one argument and its lowercased name is
 * sum, avg, min, max or count. That argument is rewritten in turn, so sum(price * qty) becomes
 * price * qty. Other calls, such as count(a, b), return null from the hook and get no replacement
 * here.
 */
package kd.ai.chatbi.sqlengine.sql.function;

import java.util.Set;

import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

/**
 * 把物理查询的表达式转成 DataSet 逐行计算的形式：聚合函数换成它的参数（之后由 DataSet 分组聚合），
 * 标量函数保留。
 */
public class ToDatasetFunctionConvertUtil {

    private static final Set<String> AGG_FUNCTIONS = Set.of("sum", "avg", "min", "max", "count");

    private static final ExpressionRewriter<Object> AGG_REMOVER = new ExpressionRewriter<Object>() {
        @Override
        public Expression rewriteFunctionCall(FunctionCall node, Object context, ExpressionTreeRewriter<Object> treeRewriter) {
            if (node.getArguments().size() == 1 && AGG_FUNCTIONS.contains(node.getName().toString().toLowerCase())) {
                return treeRewriter.rewrite(node.getArguments().get(0), context);
            }
            return null;
        }
    };

    public static Expression convertFunctionToDataSet(SqlParser sqlParser, Expression expression) {
        return ExpressionTreeRewriter.rewriteWith(AGG_REMOVER, expression);
    }

    // 别名保持不变
    public static SingleColumn convertFunctionToDataSet(SqlParser sqlParser, SingleColumn singleColumn) {
        return new SingleColumn(convertFunctionToDataSet(sqlParser, singleColumn.getExpression()), singleColumn.getAlias());
    }
}

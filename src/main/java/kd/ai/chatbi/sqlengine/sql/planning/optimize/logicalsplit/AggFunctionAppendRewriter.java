/*
 * Wraps each reference to a measure column in an aggregate function call named after that column's
 * aggregation type. Dimension columns, and measures whose type is NO or LASTDATE, are returned
 * unchanged. LogicalSplitEngine applies it to the select items of the inner physical query,
 * together with column replacement and date rollup.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit;

import java.util.Collections;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//在inner里，是否需要用聚合函数修饰，完全由measure列的聚合类型决定。
public class AggFunctionAppendRewriter extends ExpressionRewriter<Void> {
    private static final Logger log = LoggerFactory.getLogger(AggFunctionAppendRewriter.class);

    private final LogicalTable logicalTable;
    private final QueryContext queryContext;

    public AggFunctionAppendRewriter(LogicalTable logicalTable, QueryContext queryContext) {
        this.logicalTable = logicalTable;
        this.queryContext = queryContext;
    }

    @Override
    public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
        String columnName = node.getValue();
        LogicalColumn logicalColumn = logicalTable.getColumn(columnName);

        //如果是暴露维度列，不需要修改columnName
        if (!logicalColumn.isMeasureColumn()) {
            return super.rewriteIdentifier(node, context, treeRewriter);
        }

        //如果是指标列，分两种情况讨论，如果是不聚合或最后值聚合，还是原生columnName。否则，需要在columnName上加上聚合函数
        AggregateType aggregateType = logicalColumn.getAggregationType();
        // These two types stay as bare columns here; LogicalSplitRewriter sends
        // special-aggregation nodes of these types to their own engines.
        if (aggregateType == AggregateType.NO || aggregateType == AggregateType.LASTDATE) {
            //即原样返回
            return super.rewriteIdentifier(node, context, treeRewriter);
        } else {
            // The enum constant's name is used verbatim as the function name, so a measure named
            // amount with a type constant SUM becomes SUM(amount); the wrapped node itself is not
            // rewritten further.
            return new FunctionCall(QualifiedName.of(aggregateType.name()), Collections.singletonList(node));
        }
    }
}

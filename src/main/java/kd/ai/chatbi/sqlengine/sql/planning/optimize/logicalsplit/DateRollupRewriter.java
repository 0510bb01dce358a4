/*
 * Replaces references to date-like physical columns with a date-level expression built for the
 * query's aggregation level, so the inner query yields dates rolled up to that level. A column
 * counts as a date when its type is DATE in any letter case, or when it carries a non-blank date
 * format. DateAggLevelFunctions builds the expression as SQL text, and the context's parser turns
 * it back into a tree. Any other identifier passes through unchanged.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.function.DateAggLevelFunctions;
import kd.ai.chatbi.sqlengine.sql.parser.ParsingOptions;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//在inner里直接将DATE类型的字段转换为时间类型函数
public class DateRollupRewriter extends ExpressionRewriter<Void> {
    private static final Logger log = LoggerFactory.getLogger(DateRollupRewriter.class);

    private final QueryContext queryContext;
    private final PhysicalTable physicalTable;

    public DateRollupRewriter(PhysicalTable physicalTable, QueryContext queryContext) {
        this.physicalTable = physicalTable;
        this.queryContext = queryContext;
    }

    @Override
    public Expression rewriteIdentifier(Identifier node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
        String columnName = node.getValue();
        PhysicalColumn physicalColumn = physicalTable.getColumn(columnName);
        // Names that are not found in the physical table are left alone, so this rewriter is
        // harmless on identifiers it does not know.
        if (physicalColumn != null && isDate(physicalColumn)) {
            // The physical column name is passed as the column reference, so the identifier must
            // already be in physical terms when this runs.
            String dateFuncExpression = DateAggLevelFunctions.createDateAggLevelFunctionExpression(queryContext.getQueryAggLevel(), physicalColumn, physicalColumn.getName());
            // The SQL text is parsed with default parsing options, and the parsed tree replaces
            // the identifier.
            return queryContext.getSqlParser().createExpression(dateFuncExpression, new ParsingOptions());
        }
        return super.rewriteIdentifier(node, context, treeRewriter);
    }

    private boolean isDate(PhysicalColumn physicalColumn) {
        if (physicalColumn.getType().equalsIgnoreCase("DATE")) {
            return true;
        }
        // The trim means a format that is only whitespace does not mark the column as a date.
        if (physicalColumn.getDateFormat() != null && !physicalColumn.getDateFormat().trim().equals("")) {
            return true;
        }
        return false;
    }
}

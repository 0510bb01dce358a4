/*
 * Planner rewrite step that turns each logical split node into a physical plan through one of
 * three engines. A node flagged as special aggregation is dispatched on the aggregation type of
 * its first special column: NO goes to the no-aggregation engine and LASTDATE to the last-date
 * engine. Every other node, including a special node whose first column has another type, goes to
 * LogicalSplitEngine.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.PlannerRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg.LastDateAggLogicalSplitEngine;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg.NoAggLogicalSplitEngine;

public class LogicalSplitRewriter extends PlannerRewriter {

    @Override
    public PlanNode visitLogicalSplitNode(LogicalSplitNode node, QueryContext queryContext) {
        if(node.isSpecialAgg()) {
            // Only the first listed special column decides which engine is used.
            LogicalColumn logicalColumn = node.getSpecialAggLogicalColumns().get(0);
            if(logicalColumn.getAggregationType() == AggregateType.NO) {
                NoAggLogicalSplitEngine engine = new NoAggLogicalSplitEngine(queryContext, node);
                return engine.process();
            } else if(logicalColumn.getAggregationType() == AggregateType.LASTDATE) {
                LastDateAggLogicalSplitEngine engine = new LastDateAggLogicalSplitEngine(queryContext, node);
                return engine.process();
            }
        }

        // Fallback for ordinary nodes: measures get their aggregate function, and measure filters
        // move to HAVING.
        LogicalSplitEngine engine = new LogicalSplitEngine(queryContext, node);
        return engine.process();
    }
}

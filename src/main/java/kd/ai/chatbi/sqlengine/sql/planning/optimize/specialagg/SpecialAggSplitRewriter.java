/*
 * Connects SpecialAggSplitEngine to planner rewriting: each visited LogicalSplitNode is replaced
 * by the engine's result, which is the node itself when it is already special or involves no NO or
 * LASTDATE measure.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.PlannerRewriter;

public class SpecialAggSplitRewriter extends PlannerRewriter {
    @Override
    public PlanNode visitLogicalSplitNode(LogicalSplitNode node, QueryContext queryContext) {
        SpecialAggSplitEngine engine = new SpecialAggSplitEngine(queryContext, node);
        return engine.process();
    }
}

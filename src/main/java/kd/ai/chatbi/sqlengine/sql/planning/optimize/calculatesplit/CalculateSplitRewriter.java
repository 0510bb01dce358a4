/*
 * Plugs the calculated-column split into planner rewriting: each visited LogicalSplitNode is
 * handed to a fresh CalculateSplitEngine, whose result, possibly the same node, replaces it in the
 * plan.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.LogicalSplitNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.PlannerRewriter;

/**
 * Split columns and pushdown non-calculated conditions.
 */
public class CalculateSplitRewriter extends PlannerRewriter {

    @Override
    public PlanNode visitLogicalSplitNode(LogicalSplitNode node, QueryContext queryContext) {
        CalculateSplitEngine engine = new CalculateSplitEngine(queryContext, node);
        return engine.process();
    }

}

/*
 * Runs each default rewriter in list order, passing the plan each one returns on to the next.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;

class DefaultOptimizer implements Optimizer {
    @Override
    public PlanNode optimize(PlanNode planNode, QueryContext queryContext) {
        // The list is fetched on every call, so each optimization gets new rewriter instances.
        List<PlannerRewriter> rewriterList = PlannerRewriterManager.getDefaultPlannerRewriters();
        for (PlannerRewriter rewriter : rewriterList) {
            planNode = rewriter.rewrite(planNode, queryContext);
        }
        return planNode;
    }
}

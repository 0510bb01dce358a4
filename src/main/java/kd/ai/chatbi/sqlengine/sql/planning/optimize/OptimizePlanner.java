/*
 * Wraps another planner so that the plan it produces is optimized before it is returned. The query
 * context is stored once and passed to the optimizer on each plan call.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.Planner;

public class OptimizePlanner implements Planner {
    private final QueryContext queryContext;
    private final Planner rootPlanner;
    private final Optimizer optimizer;

    public OptimizePlanner(QueryContext queryContext, Planner rootPlanner) {
        // Without an explicit optimizer, the factory's default one is used.
        this(queryContext, rootPlanner, OptimizerFactory.createOptimizer());
    }

    public OptimizePlanner(QueryContext queryContext, Planner rootPlanner, Optimizer optimizer) {
        this.queryContext = queryContext;
        this.rootPlanner = rootPlanner;
        this.optimizer = optimizer;
    }

    @Override
    public PlanNode plan() {
        // The root planner must finish first, because the optimizer rewrites its finished plan
        // tree.
        PlanNode node = rootPlanner.plan();
        node = optimizer.optimize(node, queryContext);
        return node;
    }
}

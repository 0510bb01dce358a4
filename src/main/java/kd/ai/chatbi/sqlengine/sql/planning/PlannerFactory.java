/*
 * Static factory for planners. The plain variant returns a LogicalPlanner, and the optimizing
 * variant wraps one in an OptimizePlanner that gets the same query context.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.OptimizePlanner;

public class PlannerFactory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private PlannerFactory() {}

    public static Planner createLogicalPlanner(QueryStruct queryStruct, QueryContext queryContext) {
        return new LogicalPlanner(queryStruct, queryContext);
    }

    public static Planner createPlannerWithOptimizer(QueryStruct queryStruct, QueryContext queryContext) {
        Planner planner = new LogicalPlanner(queryStruct, queryContext);
        return new OptimizePlanner(queryContext, planner);
    }

}

/*
 * Contract for turning a plan tree into an optimized plan tree under a query context.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;

/**
 * 查询计划优化器
 */
public interface Optimizer {

    PlanNode optimize(PlanNode planNode, QueryContext queryContext);
}

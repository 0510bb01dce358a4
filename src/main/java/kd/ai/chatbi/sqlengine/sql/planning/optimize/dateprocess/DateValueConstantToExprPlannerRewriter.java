/*
 * Planner pass that replaces each physical query node with a new node wrapping whatever its query
 * struct's convertToKsql returns for the current query context; all the conversion work happens in
 * that call.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.PlannerRewriter;

/**
 * 把每个物理查询 WHERE 中的日期周期常量（如 '2024-Q1'）换成物理列格式下的范围条件。
 */
public class DateValueConstantToExprPlannerRewriter extends PlannerRewriter {

    @Override
    public PlanNode visitPhysicalQueryNode(PhysicalQueryNode node, QueryContext queryContext) {
        return new PhysicalQueryNode(node.getQueryStruct().convertToKsql(queryContext));
    }
}

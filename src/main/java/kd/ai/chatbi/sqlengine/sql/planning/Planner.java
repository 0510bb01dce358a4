/*
 * Produces the root node of a query plan.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

public interface Planner {

    PlanNode plan();
}

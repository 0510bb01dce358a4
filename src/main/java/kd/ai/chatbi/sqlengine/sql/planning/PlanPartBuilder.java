/*
 * Builds one part of a query plan as a node and renders it as SQL.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

public interface PlanPartBuilder {

    PlanNode build();
    String toSql();
}

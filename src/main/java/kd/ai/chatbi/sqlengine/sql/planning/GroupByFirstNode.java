/*
 * Plan node for a result that keeps one row per group. Its SQL is entirely the QueryStruct it
 * holds, and replaceChildren swaps the inputs but keeps that same struct.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

//分组取第一条数据的结果集
public class GroupByFirstNode extends PlanNode {
    private final QueryStruct queryStruct;

    public GroupByFirstNode(List<PlanNode> children, QueryStruct queryStruct) {
        super(children);
        this.queryStruct = queryStruct;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        return new GroupByFirstNode(newChildren, queryStruct);
    }

    @Override
    public String toSql() {
        // The children are not read here; the struct alone gives the SQL.
        return this.queryStruct.toSql();
    }

    public QueryStruct getQueryStruct(){
        return this.queryStruct;
    }
}

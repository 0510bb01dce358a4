/*
 * Plan node for the rows on the last date within each group. It renders solely from its
 * QueryStruct, and replaceChildren reuses that struct with the new inputs.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

//取分组字段下，最后一个日期的数据结果集
public class GroupByLastDateNode extends PlanNode{
    private final QueryStruct queryStruct;

    public GroupByLastDateNode(List<PlanNode> children, QueryStruct queryStruct) {
        super(children);
        this.queryStruct = queryStruct;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        // Only the children change; the struct instance is shared with the old node.
        return new GroupByLastDateNode(newChildren, queryStruct);
    }

    @Override
    public String toSql() {
        return this.queryStruct.toSql();
    }

    public QueryStruct getQueryStruct(){
        return this.queryStruct;
    }
}

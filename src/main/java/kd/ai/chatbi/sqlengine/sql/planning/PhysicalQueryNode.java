/*
 * A leaf plan node that wraps a ready query struct and reports that struct's SQL. Visitors are
 * sent to visitPhysicalQueryNode. Because it has no children, replaceChildren ignores its argument
 * and returns the same instance.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

public class PhysicalQueryNode extends PlanNode {
    private final QueryStruct queryStruct;

    public PhysicalQueryNode(QueryStruct queryStruct) {
        super(Collections.emptyList());
        this.queryStruct = queryStruct;
    }

    public QueryStruct getQueryStruct() {
        return queryStruct;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        return this;
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context) {
        return visitor.visitPhysicalQueryNode(this, context);
    }

    @Override
    public String toSql() {
        return queryStruct.toSql();
    }

}

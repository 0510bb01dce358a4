/*
 * Root plan node that holds a QueryStruct and renders the final SELECT from it, while visitors
 * reach it through visitFinalNode.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

/**
 * 最终查询计划节点
 * <p>
 *     1、生成最终的查询语句
 *     例如：select org, sum(amount) as amount from readdata_xxxxx
 *
 */
public class FinalNode extends PlanNode {
    private final QueryStruct queryStruct;

    public FinalNode(PlanNode child, QueryStruct queryStruct) {
        this(Collections.singletonList(child), queryStruct);
    }

    public FinalNode(List<PlanNode> children, QueryStruct queryStruct) {
        super(children);
        this.queryStruct = queryStruct;
    }

    /**
     * Rebuilds with the new children but the same QueryStruct, so replacing children leaves the
     * SQL text unchanged.
     */
    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        return new FinalNode(newChildren,queryStruct);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context) {
       return visitor.visitFinalNode(this,context);
    }

    public QueryStruct getQueryStruct() {
        return queryStruct;
    }

    /**
     * The SQL comes only from the QueryStruct; the child nodes add nothing to it.
     */
    @Override
    public String toSql() {
        return queryStruct.toSql();
    }
}

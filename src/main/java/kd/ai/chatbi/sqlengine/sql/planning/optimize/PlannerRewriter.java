/*
 * Base plan visitor that rebuilds a tree bottom-up. Each child is visited first, and the node is
 * then rebuilt from the visited children. Subclasses override specific node visits to rewrite
 * them, and rewrite is the entry point.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanVisitor;

/**
 * 优化重写器，重写过程中优化 PlanNode。
 */
public class PlannerRewriter extends PlanVisitor<PlanNode, QueryContext> {

    @Override
    public PlanNode visitPlan(PlanNode node, QueryContext queryContext) {
        List<PlanNode> children = node.getChildren()
                .stream()
                .map(child -> child.accept(this, queryContext))
                .collect(Collectors.toList());
        // Child order is kept, so nodes that depend on child position still find the same child.
        return node.replaceChildren(children);
    }

    public PlanNode rewrite(PlanNode planNode, QueryContext queryContext) {
        return planNode.accept(this, queryContext);
    }

}

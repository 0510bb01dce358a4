/*
 * Visitor over plan nodes in which each typed visit method falls back to visitPlan, so subclasses
 * override only the node kinds they treat specially.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

public abstract class PlanVisitor<R, C> {

    public abstract R visitPlan(PlanNode node, C context);

    public R visitLogicalSplitNode(LogicalSplitNode node, C context) {
        return visitPlan(node, context);
    }

    public R visitJoinNode(JoinNode node, C context) {
        return visitPlan(node, context);
    }

    public R visitFinalNode(FinalNode node, C context) {
        return visitPlan(node, context);
    }

    public R visitPhysicalQueryNode(PhysicalQueryNode physicalQueryNode, C context) {
        return visitPlan(physicalQueryNode, context);
    }
}

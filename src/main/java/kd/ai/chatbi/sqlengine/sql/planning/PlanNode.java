/*
 * Base of the query plan tree. Each node holds its children, renders its own SQL, accepts
 * visitors, and can carry an aggregation level that overrides the one in the query context.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;

public abstract class PlanNode {

    private final List<PlanNode> children;

    /**
     * Null unless set; while it is null, rewriteQueryContext returns the context untouched.
     */
    private QueryAggLevel queryAggLevel;

    public PlanNode(List<PlanNode> children) {
        this.children = children;
    }

    public List<PlanNode> getChildren() {
        return children;
    }

    public abstract PlanNode replaceChildren(List<PlanNode> children);

    public <R, C> R accept(PlanVisitor<R, C> visitor, C context) {
        return visitor.visitPlan(this, context);
    }

    public abstract String toSql();

    @Override
    public String toString() {
        return this.toStringWithIdent(0, "");
    }

    /**
     * Each level adds two spaces before the prefix and class name; only that header line is
     * indented, not the SQL below it. A single child is labelled "child:", two children are
     * labelled left and right, and nodes with any other child count print no children.
     */
    public String toStringWithIdent(int indent,  String prefix) {
        StringBuilder sb = new StringBuilder();
        repeatIndent(indent, sb);
        sb.append(prefix);
        sb.append(this.getClass().getSimpleName()).append(":\n").append(this.toSql());
        if (children.size() == 1) {
            sb.append("\n").append(children.get(0).toStringWithIdent(indent + 1, "child:"));
        } else if (children.size() == 2) {
            sb.append("\n").append(children.get(0).toStringWithIdent(indent + 1, "left child:"));
            sb.append("\n").append(children.get(1).toStringWithIdent(indent + 1, "right child:"));
        }
        return sb.toString();
    }

    private void repeatIndent(int indent, StringBuilder builder) {
        for (int i = 0; i < indent; i++) {
            builder.append("  ");
        }
    }

    public void setQueryAggLevel(QueryAggLevel queryAggLevel) {
        this.queryAggLevel = queryAggLevel;
    }

    public QueryContext rewriteQueryContext(QueryContext queryContext)  {
        if (this.queryAggLevel != null) {
            // Builds a new context that matches the old one except for the aggregation level.
            return queryContext.toBuilder()
                    .queryAggLevel(this.queryAggLevel)
                    .build();
        }
        return queryContext;
    }

}

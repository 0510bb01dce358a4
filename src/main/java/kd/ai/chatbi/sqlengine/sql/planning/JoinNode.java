/*
 * A two-input join plan node with the left input at child index 0 and the right at index 1. It
 * stores the output columns from each side, parallel lists of left and right columns compared for
 * equality in ON, and an optional WHERE. toSql writes a readable form that uses the literal names
 * left and right instead of the child queries.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

//Join 操作的输入节点是两个子节点，分别是左子节点和右子节点
public class JoinNode extends PlanNode{
    /**
     * Join kinds, each with a display label.
     */
    public enum Type {
        INNER("InnerJoin"),
        LEFT("LeftJoin"),
        RIGHT("RightJoin"),
        FULL("FullJoin")
        ;

        private final String joinLabel;

        Type(String joinLabel)
        {
            this.joinLabel = joinLabel;
        }

        public String getJoinLabel()
        {
            return joinLabel;
        }
    }

    private Type joinType;
    private final List<SingleColumn> leftSelectItems;
    private final List<SingleColumn> rightSelectItems;
    /**
     * The ON lists are parallel: entry i of the lefts is compared with entry i of the rights.
     * toSql walks the lefts' size, so the rights must be at least that long.
     */
    private final List<SingleColumn> onExpressionLefts;
    private final List<SingleColumn> onExpressionRights;
    private final Expression whereExpression;

    public JoinNode(Type joinType,
                    PlanNode leftNode,
                    PlanNode rightNode,
                    List<SingleColumn> leftSelectItems,
                    List<SingleColumn> rightSelectItems,
                    List<SingleColumn> onExpressionLefts,
                    List<SingleColumn> onExpressionRights,
                    Expression whereExpression
    )
    {
        // Wraps the two inputs in a list, left first, which is the order getLeft and getRight rely
        // on.
        this(joinType, Lists.newArrayList(leftNode, rightNode), leftSelectItems, rightSelectItems, onExpressionLefts, onExpressionRights, whereExpression);
    }

    public JoinNode(Type joinType,
                    List<PlanNode> children,
                    List<SingleColumn> leftSelectItems,
                    List<SingleColumn> rightSelectItems,
                    List<SingleColumn> onExpressionLefts,
                    List<SingleColumn> onExpressionRights,
                    Expression whereExpression
    )
    {
        super(children);
        this.joinType = joinType;
        this.leftSelectItems = leftSelectItems;
        this.rightSelectItems = rightSelectItems;
        this.onExpressionLefts = onExpressionLefts;
        this.onExpressionRights = onExpressionRights;
        this.whereExpression = whereExpression;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren)
    {
        // Keeps the join type, column lists and filter and swaps only the inputs; the lists are
        // passed on, not copied.
        return new JoinNode(joinType, newChildren, leftSelectItems, rightSelectItems, onExpressionLefts, onExpressionRights, whereExpression);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context)
    {
        return visitor.visitJoinNode(this, context);
    }

    public Type getJoinType()
    {
        return joinType;
    }

    public PlanNode getLeft()
    {
        // Requires at least two children; getRight reads index 1.
        return getChildren().get(0);
    }

    public PlanNode getRight()
    {
        return getChildren().get(1);
    }

    public Expression getWhereExpression() {
        return whereExpression;
    }

    public List<SingleColumn> getOnExpressionLefts() {
        return onExpressionLefts;
    }

    public List<SingleColumn> getOnExpressionRights() {
        return onExpressionRights;
    }

    public List<SingleColumn> getLeftSelectItems() {
        return leftSelectItems;
    }

    public List<SingleColumn> getRightSelectItems() {
        return rightSelectItems;
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        List<SingleColumn> selectSingleColumns = new ArrayList<>();
        // Output is all left columns followed by all right columns.
        selectSingleColumns.addAll(this.leftSelectItems);
        selectSingleColumns.addAll(this.rightSelectItems);
        int i = 0;
        for (SingleColumn singleColumn: selectSingleColumns){
            if (i++ > 0){
                sb.append(", ");
            }

            sb.append(singleColumn.toString());
        }
        sb.append("\n FROM ").append("left JOIN right ");
        sb.append("\n ON ");

        for (i = 0; i < this.onExpressionLefts.size(); i++){
            if (i > 0){
                sb.append(" and ");
            }

            SingleColumn singleColumn = this.onExpressionLefts.get(i);
            // Each side prefers the column's alias and falls back to its expression text. For
            // example, left a AS k paired with right b gives left.k=right.b, and two pairs are
            // joined with and.
            String left = "left." + (singleColumn.getAlias().isPresent() ? singleColumn.getAlias().get() : singleColumn.getExpression());
            singleColumn = this.onExpressionRights.get(i);
            String right = "right." + (singleColumn.getAlias().isPresent() ? singleColumn.getAlias().get() : singleColumn.getExpression());

            sb.append(left).append("=").append(right);
        }

        // Without a filter, the WHERE clause is left out; otherwise the expression is rendered
        // through SqlFormatter.
        if (this.whereExpression != null){
            sb.append("\n WHERE ");
            sb.append(SqlFormatter.formatSql(this.whereExpression));
        }

        return sb.toString();
    }
}

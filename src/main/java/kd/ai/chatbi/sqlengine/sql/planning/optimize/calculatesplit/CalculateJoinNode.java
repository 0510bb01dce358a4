/*
 * Plan node that wraps an earlier plan node as its only child and records how a query with
 * calculated columns is split. It holds a root part for the main query, right-hand parts joined to
 * it, extra WHERE terms for calculated columns, and the final projection and ordering. The node
 * carries data only; its getters expose the parts to code that consumes the plan. Rebuilding it
 * with new children keeps every part and swaps only the wrapped node.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit;

import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

/**
 * 计算列拆分节点
 *
 */
public class CalculateJoinNode extends PlanNode {

    private final QueryContext queryContext;
    private final PhysicalTable physicalTable;
    private final PlanNode rootNode; // 旧的根节点

    private final CalculateJoinRootPart rootPart; // 新的根部分
    private final List<CalculateJoinRightPart> rightParts; // 新的分支部分
    private final List<Expression> calculatedWhereExpressionTerms; // 新的 where 部分

    /**
     * The elements are typed as Object, so the list itself does not restrict what a final column
     * name may be.
     */
    private final List<Object> finalProjectColumnNames; // 新的最终列
    private final List<SortItem> finalOrderByItems; // 新的最终排序
    public CalculateJoinNode(QueryContext queryContext,
                             PhysicalTable physicalTable,
                             PlanNode rootNode,
                             CalculateJoinRootPart rootPart,
                             List<CalculateJoinRightPart> rightParts,
                             List<Expression> calculatedWhereExpressionTerms,

                             List<Object> finalProjectColumnNames,
                             List<SortItem> finalOrderByItems
                             ) {
        // The old root is the only child, so visitors that traverse children reach it and nothing
        // else.
        super(Collections.singletonList(rootNode));
        this.queryContext = queryContext;
        this.physicalTable = physicalTable;
        this.rootNode = rootNode;

        this.rootPart = rootPart;
        this.rightParts = rightParts;

        this.calculatedWhereExpressionTerms = calculatedWhereExpressionTerms;

        this.finalProjectColumnNames = finalProjectColumnNames;
        this.finalOrderByItems = finalOrderByItems;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        // Only the first new child is used, and the root part, right parts, WHERE terms,
        // projection and ordering are carried over unchanged.
        return new CalculateJoinNode(queryContext, physicalTable,
                newChildren.get(0),
                rootPart, rightParts, calculatedWhereExpressionTerms,
                finalProjectColumnNames, finalOrderByItems);
    }

    @Override
    public String toSql() {
        // The SQL text is only a label around the wrapped node's SQL. The split parts are not
        // rendered here.
        return "CalculateJoin of " + rootNode.toSql();
    }

    public CalculateJoinRootPart getRootPart() {
        return rootPart;
    }

    public List<CalculateJoinRightPart> getRightParts() {
        return rightParts;
    }

    public PhysicalTable getPhysicalTable() {
        return physicalTable;
    }

    public List<Object> getFinalProjectColumnNames() {
        return finalProjectColumnNames;
    }

    public List<SortItem> getFinalOrderByItems() {
        return finalOrderByItems;
    }

    public List<Expression> getCalculatedWhereExpressionTerms() {
        return calculatedWhereExpressionTerms;
    }



}

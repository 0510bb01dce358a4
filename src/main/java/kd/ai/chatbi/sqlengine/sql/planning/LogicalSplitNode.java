/*
 * A leaf plan node that carries the single-table query built for one physical table, together with
 * the query context it was planned in. Its SQL is the held query struct's SQL. It can also be
 * marked as holding special aggregation, along with the logical columns involved. That mark is
 * only ever raised by setSpecialAgg and is never cleared.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;

public class LogicalSplitNode extends PlanNode {

    private final PhysicalTable physicalTable;
    private final QueryStruct queryStruct;
    private final QueryContext queryContext;
    
    // 是否含有特殊聚合
    private boolean specialAgg;

    private List<LogicalColumn> specialAggLogicalColumns;


    public LogicalSplitNode(QueryContext queryContext, PhysicalTable physicalTable, QueryStruct queryStruct) {
        super(Collections.emptyList());
        this.queryContext = queryContext;
        this.physicalTable = physicalTable;
        this.queryStruct = queryStruct;
    }

    public QueryContext getQueryContext() {
        return queryContext;
    }

    public PhysicalTable getPhysicalTable() {
        return physicalTable;
    }

    public QueryStruct getQueryStruct() {
        return queryStruct;
    }

    @Override
    public PlanNode replaceChildren(List<PlanNode> newChildren) {
        // The node is a leaf, so no children are expected. The copy keeps the context, table and
        // query, but not the special-aggregation flag or its column list.
        assert newChildren.size() == 0;
        return new LogicalSplitNode(queryContext, physicalTable, queryStruct);
    }

    @Override
    public <R, C> R accept(PlanVisitor<R, C> visitor, C context) {
        return visitor.visitLogicalSplitNode(this, context);
    }

    @Override
    public String toSql() {
        return queryStruct.toSql();
    }

    /**
     * Stores the columns and raises the flag together. Until this is called, isSpecialAgg is false
     * and the column list is null.
     */
    public void setSpecialAgg(List<LogicalColumn> specialAggLogicalColumns) {
        this.specialAggLogicalColumns = specialAggLogicalColumns;
        specialAgg = true;
    }

    public boolean isSpecialAgg() {
        return specialAgg;
    }

    public List<LogicalColumn> getSpecialAggLogicalColumns() {
        return specialAggLogicalColumns;
    }
}

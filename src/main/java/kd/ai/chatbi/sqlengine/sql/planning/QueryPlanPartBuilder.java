/*
 * Extends PlanPartBuilder with accessors for a query part's select columns and expressions,
 * leftover where predicates, physical tables and expression aliases, plus a flag for measure
 * filters.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

interface QueryPlanPartBuilder extends PlanPartBuilder {

    List<SingleColumn> getSelectSingleColumns();

    List<Expression> getRemainedSpecialWhereExpression();

    List<Expression> getRemainedWhereExpression();

    List<Expression> getSelectExpressions();

    List<PhysicalTable> getPhysicalTables();

    Map<Expression, Identifier> getAliasMap();

    @Override
    String toSql();

    boolean hasMeasureFilter();

}

/*
 * Builds the outermost layer of a query plan on top of an inner query part. build first builds the
 * child. It then rewrites each select item of the planner's query struct to point at the alias or
 * matching column the child exposes. It turns the child's leftover special filters into WHERE and
 * its other leftover filters into HAVING, and copies ORDER BY and LIMIT. toSql reads the lists
 * that build fills, so it only gives a full SELECT after build has run.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

class FinalPlanPartBuilder implements PlanPartBuilder {
    private final LogicalPlanner logicalPlanner;
    private final QueryPlanPartBuilder queryPart;

    /**
     * build appends to these lists without clearing them, so each instance serves a single build.
     */
    private List<SingleColumn> selectSingleColumns = new ArrayList<>();
    private List<SortItem> sortItems = new ArrayList<>();
    /**
     * Zero means no limit: toSql writes LIMIT only when this is positive.
     */
    private int limit = 0;
    FinalPlanPartBuilder(LogicalPlanner logicalPlanner, QueryPlanPartBuilder queryPart){
        this.logicalPlanner = logicalPlanner;
        this.queryPart = queryPart;
    }

    @Override
    public PlanNode build(){
        // The child is built first so that its alias map, select expressions and remaining filters
        // are filled before the loop below reads them.
        PlanNode child = queryPart.build();

        //select字段转换
        for (SingleColumn singleColumn : this.logicalPlanner.queryStruct.getSelectItems()){
            Expression expression = singleColumn.getExpression();
            //表达式，且子报填写了别名
            if (queryPart.getAliasMap().containsKey(expression)){
                SingleColumn col = new SingleColumn(queryPart.getAliasMap().get(expression), singleColumn.getAlias());
                selectSingleColumns.add(col);
                continue;
            }
            // Otherwise take the first child select expression that is one of the planner's alias
            // identifiers for this expression.
            List<Identifier> allAlias = this.logicalPlanner.findAllAliasIdentifier(expression);
            Expression sameAlias = queryPart.getSelectExpressions().stream().filter(selectExpression -> allAlias.contains(selectExpression)).findFirst().orElse(null);
            if (sameAlias != null){
                SingleColumn col = new SingleColumn(sameAlias, singleColumn.getAlias());
                selectSingleColumns.add(col);
                continue;
            }

            // With no match, the item is kept as written.
            selectSingleColumns.add(singleColumn);
        }

        //where的筛选
        this.queryPart.getRemainedSpecialWhereExpression();
        Expression whereExpression = ExpressionUtils.createWhereExpression(this.queryPart.getRemainedSpecialWhereExpression());
        //度量的筛选都要转having的
        Expression havingExpression = ExpressionUtils.createWhereExpression(this.queryPart.getRemainedWhereExpression());

        //排序字段
        this.sortItems.addAll(this.logicalPlanner.queryStruct.getOrderBySortItems());

        //limit
        this.limit = this.logicalPlanner.queryStruct.getLimit();
        // HAVING is set separately because the constructor takes only the columns, WHERE, sort
        // items and limit.
        QueryStruct queryStruct = new QueryStruct(selectSingleColumns, whereExpression, sortItems, this.limit);
        queryStruct.setHavingExpression(havingExpression);

        return new FinalNode(child, queryStruct);
    }

    @Override
    public String toSql(){
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        int i = 0;
        for (SingleColumn singleColumn: this.selectSingleColumns){
            if (i++ > 0){
                sb.append(", ");
            }

            sb.append(singleColumn.toString());
        }

        // The child's SQL is embedded as an unaliased subquery; WHERE and HAVING are carried only
        // in the FinalNode's QueryStruct.
        sb.append("\n FROM ").append("\n(\n" + this.queryPart.toSql() + "\n)\n");

        if (sortItems != null && !sortItems.isEmpty()){
            sb.append("\n ORDER BY ");

            i = 0;
            for (SortItem sortItem : sortItems){
                if (i++ > 0){
                    sb.append(", ");
                }

                sb.append(sortItem.toSql());
            }
        }

        if (this.limit > 0){
            sb.append(" LIMIT ").append(this.limit);
        }

        return sb.toString();
    }
}

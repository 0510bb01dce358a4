/*
 * Combines two query parts into one join query. build builds both sides and keeps every left
 * column. It joins each right column that matches a left column by expression or alias through a
 * pair of ON columns, and adds the other right columns as extra output. It then replaces aliased
 * columns with their alias names and records where those names come from. It merges both sides'
 * leftover filters, pushes down the ones whose columns all lie in the joined physical tables, and
 * passes the rest upward. toSql depends on the fields that build fills.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

class JoinQueryPlanPartBuilder implements QueryPlanPartBuilder {
    private final LogicalPlanner logicalPlanner;
    private final QueryPlanPartBuilder leftBuilder;
    private final QueryPlanPartBuilder rightBuilder;

    private List<SingleColumn> leftSelectItems = new ArrayList<>();
    private List<SingleColumn> rightSelectItems = new ArrayList<>();
    private List<SingleColumn> selectSingleColumns = new ArrayList<>();
    private Expression whereExpression;

    private List<SingleColumn> onExpressionLefts = new ArrayList<>();
    private List<SingleColumn> onExpressionRights = new ArrayList<>();
    /**
     * Filters the enclosing builder must apply: measure filters and those whose columns these
     * tables cannot resolve.
     */
    private List<Expression> remainedWhereExpression = new ArrayList<>();

    /**
     * Maps both the underlying expression and the output alias to the child's alias identifier, so
     * outer builders can rewrite references to them.
     */
    private Map<Expression, Identifier> aliasMap = new HashMap<>();

    JoinQueryPlanPartBuilder(LogicalPlanner logicalPlanner, QueryPlanPartBuilder leftBuilder, QueryPlanPartBuilder rightBuilder){
        this.logicalPlanner = logicalPlanner;
        this.leftBuilder = leftBuilder;
        this.rightBuilder = rightBuilder;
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
        // The subqueries are aliased l and r to match the prefixes in the ON clause; the join type
        // is the one build() chooses.
        sb.append("\n FROM ").append("\n(\n" + this.leftBuilder.toSql() + "\n) l ");
        sb.append("\n ").append(this.hasMeasureFilter() ? "INNER" : "FULL").append(" JOIN (\n" + this.rightBuilder.toSql() + "\n) r ");
        sb.append("\n ON ");
        // When the sides share no column the condition is 1=1, so each left row pairs with each
        // right row.
        if (this.onExpressionLefts.isEmpty()){
            sb.append("1=1");
        }

        for (i = 0; i < this.onExpressionLefts.size(); i++){
            if (i > 0){
                sb.append(" and ");
            }

            SingleColumn singleColumn = this.onExpressionLefts.get(i);
            // Same rule as the join node: the alias if present, else the expression, prefixed with
            // the subquery name l or r.
            String left = "l." + (singleColumn.getAlias().isPresent() ? singleColumn.getAlias().get() : singleColumn.getExpression());
            singleColumn = this.onExpressionRights.get(i);
            String right = "r." + (singleColumn.getAlias().isPresent() ? singleColumn.getAlias().get() : singleColumn.getExpression());

            sb.append(left).append("=").append(right);
        }

        if (this.whereExpression != null){
            sb.append("\n WHERE ");
            sb.append(this.whereExpression.toString());
        }

        return sb.toString();
    }

    @Override
    public boolean hasMeasureFilter(){
        // True if either side, at any depth, holds a measure filter; this chooses INNER over FULL.
        return this.leftBuilder.hasMeasureFilter() || this.rightBuilder.hasMeasureFilter();
    }

    @Override
    public PlanNode build(){
        // Both sides are built first so that their select lists, alias maps and leftover filters
        // exist before they are read.
        PlanNode leftNode = this.leftBuilder.build();
        PlanNode rightNode = this.rightBuilder.build();

        //都加上
        this.leftSelectItems.addAll(this.leftBuilder.getSelectSingleColumns());
        // Walks the right side's expressions and columns by the same index, so both lists must
        // have the same size and order.
        for (int i = 0; i < this.rightBuilder.getSelectExpressions().size(); i++){
            Expression expression = this.rightBuilder.getSelectExpressions().get(i);
            SingleColumn singleColumn = this.rightBuilder.getSelectSingleColumns().get(i);
            Expression leftSameExpression = null;
            //查找下右子查询中是否存在同名字段
            if (this.rightBuilder.getAliasMap().containsKey(expression)){
                // Collects every alias name the planner maps to this very expression instance; the
                // check is identity, not equals.
                List<Identifier> allAlias = this.logicalPlanner.allAliasToExpressionMap.entrySet().stream().filter(e -> e.getValue() == expression).map(e -> e.getKey()).collect(Collectors.toList());
                //判断子集中是都存在同名字段
                leftSameExpression = this.leftBuilder.getSelectExpressions().stream().filter(e -> allAlias.contains(e)).findFirst().orElse(null);
                if (null != leftSameExpression){
                    // Picks the left column that is the same expression instance, or whose alias
                    // (or expression, if unaliased) is one of those names. get() requires such a
                    // column to exist; the left select list has already matched one of the names.
                    this.onExpressionLefts.add(this.leftBuilder.getSelectSingleColumns().stream().filter(e -> {
                        boolean sameInstance = e.getExpression() == expression;
                        if (!sameInstance){
                            if (e.getAlias().isPresent()){
                                return allAlias.contains(e.getAlias().get());
                            }
                            else{
                                return allAlias.contains(e.getExpression());
                            }
                        }
                        return sameInstance;
                    }).findFirst().get());
                    // The right column is added at the same position, which keeps the ON lists
                    // parallel.
                    this.onExpressionRights.add(this.rightBuilder.getSelectSingleColumns().get(i));
                }
            }

            if (leftSameExpression == null){
                // A right column absent from the left becomes extra output; one present on both
                // sides becomes a join key and is not output twice.
                if (!this.leftBuilder.getSelectExpressions().contains(expression)){
                    this.rightSelectItems.add(singleColumn);
                }
                else{
                    this.onExpressionLefts.add(this.leftBuilder.getSelectSingleColumns().stream().filter(e -> e.getExpression() == expression).findFirst().get());
                    this.onExpressionRights.add(this.rightBuilder.getSelectSingleColumns().get(i));
                }
            }
        }

        //把左右查询字段显示成别名
        tansformSelectSingleColumnsToAlias(this.leftSelectItems, this.leftBuilder.getAliasMap());
        // Left is processed before right, so with putIfAbsent the left mapping wins when both
        // sides use the same key.
        tansformSelectSingleColumnsToAlias(this.rightSelectItems, this.rightBuilder.getAliasMap());
        //拼接左右字段
        this.selectSingleColumns.addAll(this.leftSelectItems);
        this.selectSingleColumns.addAll(this.rightSelectItems);

        List<Expression> allRemainedExpressions = new ArrayList<>();
        List<Expression> whereExpressions = new ArrayList<>();
        //合并左右剩余的where过滤表达式，去掉重复的
        allRemainedExpressions.clear();
        allRemainedExpressions.addAll(this.leftBuilder.getRemainedWhereExpression());
        for (Expression expression : this.rightBuilder.getRemainedWhereExpression()){
            if (!allRemainedExpressions.contains(expression)){
                allRemainedExpressions.add(expression);
            }
        }

        //过滤条件分两种：度量的筛选保留到外层，其余能在物理表中找到的下推到当前where中
        for (Expression expression : allRemainedExpressions){
            //只要包含度量过滤表达式的，都要到外层过滤
            if (this.logicalPlanner.whereAnalysis.refSelectItemExpression.contains(expression)){
                this.remainedWhereExpression.add(expression);
            }
            else{
                //只要过滤条件中有任何一个分组字段无法在物理表中找到的话，都是冗余过滤条件，需要在外层过滤
                boolean hasAllPhysicalTable = LogicalPlanner.hasAllPhysicalTable(this.logicalPlanner.dataModel, this.logicalPlanner.logicalTable, ExpressionUtils.extractLogicalColumns(this.logicalPlanner.logicalTable, expression), this.getPhysicalTables());
                if (hasAllPhysicalTable){
                    whereExpressions.add(expression);
                }
                else{
                    this.remainedWhereExpression.add(expression);
                }
            }
        }

        this.whereExpression = this.logicalPlanner.toWhereExpression(whereExpressions, true);

        // A measure filter on either side makes this INNER; otherwise FULL keeps the rows that
        // have no match on the other side.
        JoinNode.Type joinType = this.hasMeasureFilter() ? JoinNode.Type.INNER : JoinNode.Type.FULL;
        return new JoinNode(joinType, Arrays.asList(leftNode, rightNode), this.leftSelectItems, this.rightSelectItems, this.onExpressionLefts, this.onExpressionRights, this.whereExpression);
    }

    /**
     * Replaces each aliased column with a bare alias column and records the mapping. For example,
     * SUM(x) AS total, with the child mapping SUM(x) to t1, records SUM(x)→t1 and total→t1, and
     * the column becomes total. Unaliased columns are left unchanged.
     */
    private void tansformSelectSingleColumnsToAlias(List<SingleColumn> selectSingleColumns, Map<Expression, Identifier> aliasMap){
        for (int i = 0; i < selectSingleColumns.size(); i++){
            SingleColumn singleColumn = selectSingleColumns.get(i);
            if (singleColumn.getAlias().isPresent()){
                // The mapping is recorded only when the child aliased the expression, but the
                // column is turned into its alias in either case.
                if (aliasMap.containsKey(singleColumn.getExpression())){
                    //记录表达式和别名对应的子查询别名
                    this.aliasMap.putIfAbsent(singleColumn.getExpression(), aliasMap.get(singleColumn.getExpression()));
                    this.aliasMap.putIfAbsent(singleColumn.getAlias().get(), aliasMap.get(singleColumn.getExpression()));
                }
                singleColumn = new SingleColumn(singleColumn.getAlias().get());
                selectSingleColumns.set(i, singleColumn);
            }
        }
    }

    @Override
    public List<SingleColumn> getSelectSingleColumns(){
        return this.selectSingleColumns;
    }

    @Override
    public List<Expression> getRemainedSpecialWhereExpression(){
        // The join itself has no special filters, so an empty immutable list is returned.
        return Collections.emptyList();
    }

    @Override
    public List<Expression> getRemainedWhereExpression(){
        return this.remainedWhereExpression;
    }

    @Override
    public List<Expression> getSelectExpressions() {
        // Recomputed on each call from the joined columns, so after build the aliased entries are
        // alias identifiers, not their source expressions.
        return this.selectSingleColumns.stream().map(e -> e.getExpression()).collect(Collectors.toList());
    }

    @Override
    public List<PhysicalTable> getPhysicalTables() {
        // The left tables come before the right ones, and a table used by both sides appears
        // twice.
        List<PhysicalTable> physicalTables = new ArrayList<>();
        physicalTables.addAll(this.leftBuilder.getPhysicalTables());
        physicalTables.addAll(this.rightBuilder.getPhysicalTables());
        return physicalTables;
    }

    @Override
    public Map<Expression, Identifier> getAliasMap() {
        return aliasMap;
    }
}

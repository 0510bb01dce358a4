/*
 * Builds the single-table part of a logical query for one physical table. It splits the planner's
 * select terms, where tree and order-by columns into work this table can do directly and work that
 * must wait for a later combining step. build() handles select terms first, then rewrites the
 * where tree, then adds order-by columns, and finally attaches aliases. Because every phase
 * appends identifiers to the same select list, this order matters. Expressions it cannot finish
 * here go into the remained lists. New aliases are recorded both in aliasMap and in the planner's
 * shared alias-to-expression map.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;

/**
 * 每个LogicalSplitPlanPartBuilder构建一个 LogicalSplitNode
 */
class LogicalSplitPlanPartBuilder implements QueryPlanPartBuilder {

    private final LogicalPlanner logicalPlanner;
    private final PhysicalTable physicalTable;

    /**
     * Only used in generated aliases, so that columns from different tables get distinct names.
     */
    private final int physicalTableIndex;
    private final LogicalPlanner.SelectAnalysis selectAnalysis;
    private final LogicalPlanner.WhereAnalysis whereAnalysis;
    private final LogicalPlanner.OrderByAnalysis orderByAnalysis;

    List<Expression> selectExpressions = new ArrayList<>(); // 最终生成的DSL select语句
    List<SingleColumn> selectSingleColumns = new ArrayList<>(); // 最终生成的DSL select语句的SingleColumn
    List<Expression> selectNewExpressions = new ArrayList<>(); // 在select过程中新加入selectExpressions中的Identifier元素集合
    Expression whereExpression; // 最终生成的DSL where表达式
    List<Expression> remainedSelectExpressions = new ArrayList<>(); // 逻辑SELECT表达式中跟当前物理表相关、但暂时还不能计算的表达式
    List<Expression> remainedWhereExpressions = new ArrayList<>();
    private List<Expression> remainedSpecialWhereExpressions = new ArrayList<>(); //带特殊聚合表达式的表达式
    Map<Expression, Identifier> aliasMap = new HashMap<>(); // 原始表达式在生成的DSL语句中的别名, <原始语句， 别名>
    /**
     * Per-builder counter behind nextColumnAlias; it goes up by one on every call.
     */
    private int colIndex = 0;
    List<SortItem> sortItems = new ArrayList<>();

    public LogicalSplitPlanPartBuilder(LogicalPlanner logicalPlanner, PhysicalTable physicalTable, int physicalTableIndex,
                                       LogicalPlanner.SelectAnalysis selectAnalysis, LogicalPlanner.WhereAnalysis whereAnalysis, LogicalPlanner.OrderByAnalysis orderByAnalysis) {
        this.logicalPlanner = logicalPlanner;
        this.physicalTable = physicalTable;
        this.physicalTableIndex = physicalTableIndex;
        this.selectAnalysis = selectAnalysis;
        this.whereAnalysis = whereAnalysis;
        this.orderByAnalysis = orderByAnalysis;
    }

    @Override
    public Map<Expression, Identifier> getAliasMap() {
        return aliasMap;
    }

    @Override
    public String toSql() {
        // Renders only the select list, the FROM table name and an optional WHERE; there is no
        // order-by here. The output is meaningful only after build() has filled
        // selectSingleColumns.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        int i = 0;
        for (SingleColumn column : selectSingleColumns) {
            if (i++ > 0) {
                sb.append(", ");
            }
            sb.append(column.toString());
        }
        sb.append(" FROM ");
        sb.append(physicalTable.getName());
        if (whereExpression != null) {
            sb.append(" WHERE ");
            sb.append(whereExpression.toString());
        }
        return sb.toString();
    }

    @Override
    public boolean hasMeasureFilter() {
        return whereAnalysis.hasMeasureFilter();
    }


    private String nextColumnAlias() {
        // For physicalTableIndex 1, the first call returns t1_col0 and the next returns t1_col1.
        return "t" + physicalTableIndex + "_col" + colIndex++;
    }

    @Override
    public PlanNode build() {

        // Seeds a name-to-identifier map with the plain identifiers already in the logical select
        // list, so addNewIdentifier reuses them. Names it adds are stored here too, so each column
        // name enters the select list at most once per build.
        HashMap<String, Identifier> identifierMap = new HashMap<>();
        logicalPlanner.queryStruct.getSelectExpressions().forEach(item -> {
            if (item instanceof Identifier) {
                Identifier identifier = (Identifier) item;
                identifierMap.put(identifier.getValue(), identifier);
            }
        });

        // 构建select
        for (LogicalPlanner.ExpressionTermAnalysis term : selectAnalysis.expressionTermAnalysisList) {

            if (term.isSamePhysicalTable(physicalTable) //同一逻辑表的字段集合都在此物理表中
                    && !term.hasDivideExpression()  //不包含除法
                    && !term.hasSpecialAggExpression()) { //不包含特殊聚合
                // The whole term can be computed in this table, so the original expression is
                // selected as is.
                selectExpressions.add(term.originalExpression);
                // A computed expression needs a generated alias so later steps can refer to its
                // result. The alias is stored in both maps.
                if (!(term.originalExpression instanceof Identifier)) {
                    // 如果不是简单标识符，需要赋予一个别名
                    Identifier alias = new Identifier(nextColumnAlias());
                    aliasMap.put(term.originalExpression, alias);
                    logicalPlanner.allAliasToExpressionMap.put(alias, term.originalExpression);
                }
                term.useOriginalExpressionInPhysicalTable.add(physicalTable);
            }
            //当前物理表涉及到字段，但是又不是单纯的全部在当前物理表中的字段，那么这些字段或者包含当前物理表字段的那个字段还要保存
            else if (term.hasPhysicalTable(physicalTable)) {
                // The term only partly lives in this table. The columns available here are
                // selected raw, and the full term is kept for later evaluation.
                for (var logicalColumn : term.getLogicalColumnByPhysicalTableName(physicalTable)) {
                    addNewIdentifier(logicalColumn, identifierMap, selectNewExpressions, selectExpressions);
                }
                remainedSelectExpressions.add(term.originalExpression);
            }
        }

        // 构建where
        whereExpression = logicalPlanner.queryStruct.getWhereExpression();
        if (whereAnalysis.isPresent()) {
            whereExpression = ExpressionTreeRewriter.rewriteWith(new ExpressionRewriter<Object>() {
                @Override
                public Expression rewriteExpression(Expression node, Object context, ExpressionTreeRewriter<Object> treeRewriter) {
                    // Analysed terms are looked up by node identity in the where analysis map.
                    // Nodes without an entry are structural, such as AND or OR.
                    LogicalPlanner.ExpressionTermAnalysis term = whereAnalysis.expressionTermAnalysisMap.get(node); //本身在分析过程中就是全部的例如和 或 等子项的
                    
                    // This node is not an analysed term, so its children are rewritten first. Any
                    // "true" placeholders they produced are then dropped from an AND by text
                    // comparison, and make an OR true as a whole.
                    if (term == null) {
                        // 当前的子项不是逻辑字段组合
                        Expression newNode = treeRewriter.defaultRewrite(node, context); //获取对子项的重写
                        // 处理除了true的所有语句逻辑表达式，需要自动修改
                        if (newNode instanceof LogicalExpression) {
                            LogicalExpression logicalExpression = (LogicalExpression) newNode;
                            if (logicalExpression.getTerms().stream().anyMatch(expression -> expression.toString().equals("true"))) {
                                if (logicalExpression.getOperator() == LogicalExpression.Operator.OR) {
                                    return new BooleanLiteral("true");
                                }
                                List<Expression> newTerms = logicalExpression.getTerms().stream().filter(expression -> !expression.toString().equals("true")).collect(Collectors.toList());
                                // For example, the children a, true, b under AND become
                                // toWhereExpression(AND, [a, b], false).
                                return logicalPlanner.toWhereExpression(logicalExpression.getOperator(), newTerms, false);
                            }
                        }
                        return newNode;
                    }
                    
                    // 当前的子项是逻辑字段组合
                    if (!term.hasDivideExpression() //子项不包含除法
                            && !term.hasRefSelectFieldNames() //子项不引用select里的
                            && !term.hasSpecialAggExpression()  //没特殊聚合
                            && term.isSamePhysicalTable(physicalTable)) { //表达式的所有字段都在当前物理表 直接用原始表达式
                            // The term is computable here, so this table is recorded against it
                            // and the node is kept.
                            term.useOriginalExpressionInPhysicalTable.add(physicalTable);
                        return node;//使用原始表达式
                    }
                    //有特殊聚合的表达式暂存到remainedSpecialWhereExpressions中，其逻辑字段加入到选择字段中
                    if (term.hasSpecialAggExpression()) {
                        // A special-aggregation predicate cannot be evaluated in this table's
                        // where. Its columns from this table are selected raw, the node is saved,
                        // and it is replaced by a true placeholder that the enclosing logical
                        // expression strips.
                        for (var logicalColumn : term.getLogicalColumnByPhysicalTableName(physicalTable)) {
                            addNewIdentifier(logicalColumn, identifierMap, selectNewExpressions, selectExpressions);
                        }
                        remainedSpecialWhereExpressions.add(node);
                        return new BooleanLiteral("true"); //自己不要了，使用时注意移除true就是了
                    }

                    
                    // 有部分含有物理表的先加进去，其他后续再根据多个表达式的情况处理
                    if (term.hasPhysicalTable(physicalTable)) {
                        // A term that touches this table but cannot be finished here gets its
                        // local columns selected and is deferred.
                        for (var logicalColumn : term.getLogicalColumnByPhysicalTableName(physicalTable)) {
                            addNewIdentifier(logicalColumn, identifierMap, selectNewExpressions, selectExpressions);

                        }
                        remainedWhereExpressions.add(node);
                        return new BooleanLiteral("true");
                    }

                    // A term with no column in this table is deferred only when it refers to
                    // select field names. Otherwise it simply becomes true for this table.
                    if (term.hasRefSelectFieldNames()) {
                        remainedWhereExpressions.add(node);
                    }

                    return new BooleanLiteral("true");//不含有关联物理表的表达式设置为true
                }
            }, whereExpression);
        }

        // 构建orderby
        if (orderByAnalysis.isPresent()) {
            orderByAnalysis.logicalColumns.forEach(logicalColumn -> {
                // Order-by columns that map to this table are selected, so they can be sorted on
                // after combining.
                if (DataModelUtils.checkLogicColumnHasPhysicTable(logicalPlanner.dataModel, logicalPlanner.logicalTable, logicalColumn, physicalTable)) {
                    addNewIdentifier(logicalColumn, identifierMap, selectNewExpressions, selectExpressions);
                }
            });
        }

        // 对select项中添加alias
        selectExpressions.forEach(item -> {
            // Only expressions aliased in the select phase have an entry. Plain identifiers and
            // identifiers added by addNewIdentifier are emitted without an alias.
            Identifier alias = aliasMap.get(item);
            if (alias != null) {
                selectSingleColumns.add(new SingleColumn(item, Optional.of(alias)));
            } else {
                selectSingleColumns.add(new SingleColumn(item, Optional.empty()));
            }
        });
        // Sort items are passed only when the order-by analysis has no aliases; otherwise null is
        // passed.
        QueryStruct queryStruct = new QueryStruct(selectSingleColumns, whereExpression, orderByAnalysis.hasAlias ? null : sortItems, 0);
        return new LogicalSplitNode(logicalPlanner.queryContext, physicalTable, queryStruct);
    }

    private Identifier addNewIdentifier(LogicalColumn column, HashMap<String, Identifier> identifierMap, List<Expression> selectNewExpressions, List<Expression> selectExpressions) {
        // Keyed by column name. An existing identifier is returned without touching the lists; a
        // new one is appended to both the select list and the list of newly added expressions.
        return identifierMap.computeIfAbsent(column.getName(), k -> {
            Identifier identifier = new Identifier(k);
            selectExpressions.add(identifier);
            selectNewExpressions.add(identifier);
            return identifier;
        });
    }

    @Override
    public List<SingleColumn> getSelectSingleColumns() {
        return selectSingleColumns;
    }

    @Override
    public List<Expression> getRemainedSpecialWhereExpression() {
        // The remained lists are returned live, not copied, so callers see and share the builder's
        // state.
        return remainedSpecialWhereExpressions;
    }

    @Override
    public List<Expression> getRemainedWhereExpression() {
        return remainedWhereExpressions;
    }

    @Override
    public List<Expression> getSelectExpressions() {
        return selectExpressions;
    }

    @Override
    public List<PhysicalTable> getPhysicalTables() {
        // A split part always covers exactly one physical table.
        return Collections.singletonList(physicalTable);
    }
}

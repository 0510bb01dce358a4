/*
 * Defines the fixed, ordered set of rewriters that the default optimizer applies. Each rewriter
 * receives the tree that the one before it produced.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

import java.util.Arrays;
import java.util.List;

import kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit.CalculateSplitRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess.DateValueConstantToExprPlannerRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.logicalsplit.LogicalSplitRewriter;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.specialagg.SpecialAggSplitRewriter;

/**
 * 查询计划重写器管理器，管理有哪些重写器。
 */
public class PlannerRewriterManager {

    // 获取默认的重写器
    public static List<PlannerRewriter> getDefaultPlannerRewriters() {
        // Order matters: calculation splitting runs first and the date constant rewrite runs last.
        // The returned list has a fixed size and holds new instances on each call.
        return Arrays.asList(
                new CalculateSplitRewriter(),
                new SpecialAggSplitRewriter(),
                new LogicalSplitRewriter(),
                new DateValueConstantToExprPlannerRewriter()
        );
    }

}

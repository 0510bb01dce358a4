/*
 * Optimizes a plan with the optimizer from OptimizerFactory, logs the result, and runs it through
 * DataSetExecutors.
 */
package kd.ai.chatbi.sqlengine.execute;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.Optimizer;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.OptimizerFactory;
import kd.bos.algo.DataSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerOptimizeExecutors {
    private static Logger logger = LoggerFactory.getLogger(InnerOptimizeExecutors.class);

    /**
     * 内部有算子计划的执行方式，先优化计划，再使用DataSet执行
     */
    public static DataSet execute(PlanNode planNode, QueryContext queryContext) {
        Optimizer optimizer = OptimizerFactory.createOptimizer();
        // The variable is reassigned, so the log line and the executor both use the optimized
        // tree, not the input.
        planNode = optimizer.optimize(planNode, queryContext);
        logger.info("Optimized plan node:{}", planNode.toString());
        // 按DataSet方式执行优化后的计划
        DataSetExecutors executor = new DataSetExecutors();
        return executor.execute(planNode, queryContext);
    }
}

/*
 * Static factory that currently returns the default rewriter-chain optimizer.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize;

/**
 * 查询计划优化器创建工厂
 */
public class OptimizerFactory {
    public static Optimizer createOptimizer() {
        return new DefaultOptimizer();
    }
}

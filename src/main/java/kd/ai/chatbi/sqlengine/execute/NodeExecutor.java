/*
 * Per-node execution step; implementations build a node's result from its children's results.
 */
package kd.ai.chatbi.sqlengine.execute;

import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;

/**
 * 节点执行器接口。每类物理计划节点都有自己独特的执行逻辑，可以实现接口自定义。
 *
 * @param <R> 节点的执行结果
 * @param <N> 节点的计划类型
 */
public interface NodeExecutor<R, N extends PlanNode> {

    /**
     * childrenResult holds one entry per child, in the node's child order.
     */
    R execute(N planNode, List<R> childrenResult, QueryContext queryContext);
}

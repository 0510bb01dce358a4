package kd.ai.chatbi.sqlengine.execute;

import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;

/**
 * 节点执行器工厂接口
 */

public interface NodeExecutorFactory<R> {
    
    <N extends PlanNode> NodeExecutor<R, N> create(N planNode);
}

/*
 * Picks the DataSet executor for a plan node by testing its runtime class against six node types,
 * and builds a new executor on each call. It returns null when none of the types match.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import kd.ai.chatbi.sqlengine.execute.NodeExecutor;
import kd.ai.chatbi.sqlengine.execute.NodeExecutorFactory;
import kd.ai.chatbi.sqlengine.sql.planning.FinalNode;
import kd.ai.chatbi.sqlengine.sql.planning.GroupByFirstNode;
import kd.ai.chatbi.sqlengine.sql.planning.GroupByLastDateNode;
import kd.ai.chatbi.sqlengine.sql.planning.JoinNode;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit.CalculateJoinNode;
import kd.bos.algo.DataSet;

public class DataSetNodeExecutorFactory implements NodeExecutorFactory<DataSet> {

    @Override
    public <N extends PlanNode> NodeExecutor<DataSet, N> create(N planNode) {
        // The checks run top to bottom and the first match wins, so a node that is an instance of
        // more than one listed type gets the earliest executor.
        if(planNode instanceof FinalNode) {
            // The cast is unchecked; the compiler cannot relate the new executor to the caller's
            // type parameter N.
            return (NodeExecutor<DataSet, N>) new FinalNodeExecutor();
        } else if(planNode instanceof JoinNode) {
            return (NodeExecutor<DataSet, N>) new JoinNodeExecutor();
        } else if(planNode instanceof PhysicalQueryNode) {
            return (NodeExecutor<DataSet, N>) new PhysicalQueryNodeExecutor();
        } else if(planNode instanceof CalculateJoinNode) {
            return (NodeExecutor<DataSet, N>) new CalculateJoinNodeExecutor();
        } else if(planNode instanceof GroupByFirstNode) {
            return (NodeExecutor<DataSet, N>) new GroupByFirstNodeExecutor();
        } else if(planNode instanceof GroupByLastDateNode) {
            return (NodeExecutor<DataSet, N>) new GroupByLastDateNodeExecutor();
        } else {
            // Any other node type yields null, which the caller has to handle.
            return null;
        }
    }

}

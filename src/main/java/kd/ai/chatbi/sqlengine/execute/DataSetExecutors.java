/*
 * Runs a plan tree bottom-up, turning each node into a DataSet. Every child subtree runs first, in
 * child order. Then an executor from the factory combines the children's results for the node
 * itself.
 */
package kd.ai.chatbi.sqlengine.execute;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.execute.dataset.DataSetNodeExecutorFactory;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.bos.algo.DataSet;

/**
 * 先根据算子节点递归获取所有DataSet的结果，然后使用算子执行引擎获得最终的结果
 */

public class DataSetExecutors {

    private NodeExecutorFactory<DataSet> factory;

    public DataSetExecutors() {
        this.factory = new DataSetNodeExecutorFactory();
    }

    public DataSet execute(PlanNode planNode, QueryContext queryContext) {
        List<PlanNode> children = planNode.getChildren();
        List<DataSet> dataSets = new ArrayList<>(children.size());

        for (PlanNode child : children) {
            // Each child runs with the context that child rewrites for itself, while the parent
            // node keeps the context it was given.
            DataSet dataset = execute(child, child.rewriteQueryContext(queryContext));
            dataSets.add(dataset);
        }

        // A leaf node gets an empty list of child results.
        NodeExecutor<DataSet, PlanNode> nodeExecutor = factory.create(planNode);
        return nodeExecutor.execute(planNode, dataSets, queryContext);
    }
}

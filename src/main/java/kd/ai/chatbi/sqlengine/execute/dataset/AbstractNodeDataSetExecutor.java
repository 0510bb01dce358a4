/*
 * Base for executors that turn a plan node and its children's DataSets into one DataSet:
 * subclasses implement execute0, and execute wraps it to print the result whenever the query
 * context is in debug mode.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.execute.NodeExecutor;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.bos.algo.DataSet;

public abstract class AbstractNodeDataSetExecutor<N extends PlanNode> implements NodeExecutor<DataSet, N> {

    @Override
    public DataSet execute(N node, List<DataSet> children, QueryContext queryContext) {
        DataSet dataset = execute0(node, children, queryContext);
        if(queryContext.isDebug()) {
            // Prints from a copy, so the dataset handed back to the caller is not the one iterated
            // here.
            DataSetDebugs.debugDataSet("Node:" + node.toString(), dataset.copy());
        }
        return dataset;
    }

    protected abstract DataSet execute0(N node, List<DataSet> children, QueryContext queryContext);

}

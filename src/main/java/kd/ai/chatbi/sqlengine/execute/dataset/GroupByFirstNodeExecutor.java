/*
 * Reduces the single child DataSet to one row per group of the query's group by expressions,
 * keeping the first row each group yields and discarding the rest. The result keeps the child's
 * row layout, so no aggregate columns are added. Which row counts as first depends on the order in
 * which rows arrive within each group.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.GroupByFirstNode;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class GroupByFirstNodeExecutor extends AbstractNodeDataSetExecutor<GroupByFirstNode> {

    @Override
    public DataSet execute0(GroupByFirstNode node, List<DataSet> children, QueryContext queryContext) {
        QueryStruct queryStruct = node.getQueryStruct();
        // The group by expressions are handed to the DataSet as their text.
        List<String> groupByExpressionStrings = queryStruct.getGroupBy().getExpressions().stream().map(expression -> expression.toString()).collect(Collectors.toList());
        DataSet dataSet = children.get(0);
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupByExpressionStrings.toArray(new String[groupByExpressionStrings.size()]));
        // Kept in its own effectively final local because the anonymous reducer cannot capture
        // dataSet, which is reassigned below.
        RowMeta rowMeta = dataSet.getRowMeta();
        // 聚合
        dataSet = groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {
            // 指定聚合之后的内容结构
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
            @Override
            public void reduce(Iterator<Row> group, Collector collector) {
                // 只取DataSet 每组数据的第一条数据
                if (group.hasNext()) {
                    Row row0 = group.next();
                    // The whole row is copied to an array in the child's field order, matching the
                    // result layout reported above.
                    collector.collect(RowUtil.toArray(row0));
                }
                // 消费完组内剩余的数据
                while (group.hasNext()) {
                    group.next();
                }
            }
        });
        return dataSet;
    }
}

/*
 * Collapses each group to one row: the row with the latest raw date, with its date column
 * overwritten by that date's bucket at the query's aggregation level. A bucketing expression built
 * from the date column's physical format is appended to the child DataSet as an extra field. The
 * group-by list then swaps the raw date for that field. An anonymous reducer picks each group's
 * row and keeps the child's original row layout.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.DataModelUtils;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.function.DateAggLevelFunctions;
import kd.ai.chatbi.sqlengine.sql.function.ToDatasetFunctionConvertUtil;
import kd.ai.chatbi.sqlengine.sql.planning.GroupByLastDateNode;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class GroupByLastDateNodeExecutor extends AbstractNodeDataSetExecutor<GroupByLastDateNode> {
    @Override
    public DataSet execute0(GroupByLastDateNode node, List<DataSet> children, QueryContext queryContext) {

        QueryStruct queryStruct = node.getQueryStruct();

        List<String> groupByExpressionStrings = queryStruct.getGroupBy().getExpressions().stream()
                .map(e -> e.toString()).collect(Collectors.toList());

        LogicalColumn dateColumn = (LogicalColumn) queryContext.getProperty("$DATECOLUMN$");
        String dateColumnName = dateColumn.getName();

        PhysicalColumn datePhysicalColumn = DataModelUtils.getMappingPhysicalColumnForLogicalColumn(
                queryContext.getDataModel(),
                dateColumn,
                queryContext.getDataModel().getPhysicalTable(queryStruct.getTableName()));
        String dateFormat = datePhysicalColumn.getDateFormat();
        // A physical DATE column is bucketed as yyyy-MM-dd, whatever format it declares.
        if (datePhysicalColumn.getType().equals("DATE")) {
            dateFormat = "yyyy-MM-dd";
        }
        String dateAggColumnExpressionString = DateAggLevelFunctions.createDateAggLevelFunctionExpressionForStringType(
                queryContext.getQueryAggLevel(), dateFormat, dateColumnName);
        Expression dateAggColumnExpression =
                queryContext.getSqlParser().createExpression(dateAggColumnExpressionString);

        // The expression is rewritten into DataSet-engine functions and turned back into text,
        // because addField takes an expression string.
        dateAggColumnExpression = ToDatasetFunctionConvertUtil.convertFunctionToDataSet(
                queryContext.getSqlParser(), dateAggColumnExpression);
        dateAggColumnExpressionString = dateAggColumnExpression.toString();

        String dateAggColumnAlias = "date_agg_" + dateColumnName;

        DataSet dataSet = children.get(0);
        // This is captured before addField, so it lists only the child's original fields; it is
        // the reducer's result layout and the source of both indexes below.
        RowMeta groupByRowMeta = dataSet.getRowMeta();
        dataSet = dataSet.addField(dateAggColumnExpressionString, dateAggColumnAlias);

        // remove drops only the first entry equal to the raw column name, and drops nothing if the
        // query did not group on it.
        groupByExpressionStrings.remove(dateColumnName);
        groupByExpressionStrings.add(dateAggColumnAlias);

        GroupbyDataSet groupbyDataSet = dataSet.groupBy(
                groupByExpressionStrings.toArray(new String[groupByExpressionStrings.size()]));

        int dateColumnIndex = groupByRowMeta.getFieldIndex(dateColumnName);
        // addField appended the bucket after the original fields, so with five original fields the
        // bucket sits at index 5.
        int dateAggColumnIndex = groupByRowMeta.getFieldCount(); // use row's last field

        return groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                Object maxDate = null;
                Object[] values = null;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    Object dateValue = row.get(dateColumnIndex);
                    // While no non-null date is held, each row replaces the kept one; after that a
                    // row wins only with a greater non-null date, so ties keep the earlier row.
                    if (maxDate == null) {
                        maxDate = dateValue;
                        values = RowUtil.toArray(row);
                    } else if (dateValue != null && ((Comparable) maxDate).compareTo(dateValue) < 0) {
                        maxDate = dateValue;
                        values = RowUtil.toArray(row);
                    }
                }
                // An empty group emits nothing; otherwise the kept row shows its bucket value in
                // place of its raw date.
                if (values != null) {
                    values[dateColumnIndex] = values[dateAggColumnIndex];
                    // 去掉末尾追加的日期聚合字段，使结果与原行结构一致
                    values = Arrays.asList(values).subList(0, values.length - 1).toArray();
                    collector.collect(values);
                }
            }


            @Override
            public RowMeta getResultRowMeta() {
                return groupByRowMeta;
            }
        });

    }
}

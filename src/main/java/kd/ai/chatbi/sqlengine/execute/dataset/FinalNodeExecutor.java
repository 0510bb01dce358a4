/*
 * Produces a query's final rows from the single child DataSet by applying the query structure's
 * where, having, select, order by and limit. The where filter runs first, on the child's own
 * fields. The order of sorting and projecting then depends on where the sort keys are found: among
 * the child's fields, among the select aliases, or in neither. A private helper projects and
 * applies having, keeping child fields that only the having uses until the filter has run. A group
 * by in the structure is rejected with SqlEngineException.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.planning.ExpressionUtils;
import kd.ai.chatbi.sqlengine.sql.planning.FinalNode;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.bos.algo.DataSet;

public class FinalNodeExecutor extends AbstractNodeDataSetExecutor<FinalNode> {

    @Override
    public DataSet execute0(FinalNode node, List<DataSet> children, QueryContext queryContext) {
        // Only the first child is read; this node takes one input.
        DataSet dataset = children.get(0);
        QueryStruct queryStruct = node.getQueryStruct();
        //where
        if(queryStruct.getWhereExpression() != null) {
            // Where runs before any select, so it can name any field of the child.
            dataset = dataset.where(queryStruct.getWhereExpression().toString());
        }

        if(queryStruct.getGroupBy() != null) {
            //TODO: handle group by
            throw new SqlEngineException("Unsupported group by");
        }

        //order by, 这里order by 可能的场景有：
        // 1, 跟select的字段相关，这时候可以在select之后再排序
        //2，跟select的字段无关，这时候需要在最外层sql中排好序，然后按select的字段输出即可
        // 需要判断哪些情况属于2 ，需要先排序
        List<String> orderBys = new ArrayList<>(8);
        // Sort keys are kept as text so they can be compared, by string equality, with the child's
        // field names and the select aliases.
        List<String> orderByFields = new ArrayList<>(8);
        if(queryStruct.getOrderBySortItems() != null && queryStruct.getOrderBySortItems().size() > 0) {

            queryStruct.getOrderBySortItems().stream().forEach(item -> {
                orderBys.add(item.toSql());
                orderByFields.add(item.getSortKey().toString());
            });

        }
        List<String> datasetFieldNames = Arrays.asList(dataset.getRowMeta().getFieldNames());
        // With no order by items both flags are true, because allMatch on an empty stream is true,
        // so that case takes the sort-after branch with nothing to sort.
        boolean cansortfirst = orderByFields.stream()
                .allMatch(item -> datasetFieldNames.contains(item));

        List<String> queryStructSelectAliases = queryStruct.getSelectItems().stream().map(item -> item.getAliasOrExpression().toString()).collect(Collectors.toList());
        boolean cansortafter = orderByFields.stream().allMatch(item -> queryStructSelectAliases.contains(item));

        List<String> selects = queryStruct.getSelectItems().stream().map(selectItem -> selectItem.toSql())
                .collect(Collectors.toList());

        // Reached when some sort key is not a child field and some key is not a select alias. The
        // keys missing from the aliases are added as extra select columns so they exist during the
        // sort.
        if (!cansortfirst && !cansortafter) {
            //仅有求解字段排序的情况，求解字段可能只在having中过滤，然后在double排序
            //先将排序字段添加到select列表中，having，然后排序，排序完成后去除多余字段

            List<String> appendFields = orderByFields.stream()
                        .filter(item -> !queryStructSelectAliases.contains(item))
                        .collect(Collectors.toList());
            List<String> newSelects = new ArrayList<>(selects);
            newSelects.addAll(appendFields);
            dataset = selectAndHaving(dataset, newSelects.toArray(new String[0]), queryStruct.getHavingExpression());

            if (orderBys.size() > 0) {
                dataset = dataset.orderBy(orderBys.toArray(new String[orderBys.size()]));
            }

            //去除多余字段
            selects = queryStruct.getSelectItems().stream().map(selectItem -> selectItem.getAliasOrExpression().toString()).collect(Collectors.toList());
            // Projecting on the aliases alone drops the sort columns that were appended above.
            dataset = dataset.select(selects.toArray(new String[selects.size()]));

        } else if (cansortafter) {
            // This branch also wins when both flags hold: project and filter first, then sort on
            // the aliases.
            dataset = selectAndHaving(dataset, selects.toArray(new String[0]), queryStruct.getHavingExpression());
            if (orderBys.size() > 0) {
                dataset = dataset.orderBy(orderBys.toArray(new String[orderBys.size()]));
            }
        } else {
            //用dataset的字段排序
            if (orderBys.size() > 0) {
                // Sorting comes before projection here because the keys are child fields that the
                // select may drop.
                dataset = dataset.orderBy(orderBys.toArray(new String[orderBys.size()]));
            }
            dataset = selectAndHaving(dataset, selects.toArray(new String[0]), queryStruct.getHavingExpression());
        }

        //limit
        if(queryStruct.getLimit() > 0) {
            // A limit of zero or less means no limit; otherwise rows are taken from offset 0.
            dataset = dataset.limit(0, queryStruct.getLimit());
        }


        return dataset;
    }

    private DataSet selectAndHaving(DataSet dataSet, String[] selects, Expression havingExpression) {
        // Having is applied after select, so it can refer to select aliases. Child fields that only
        // the having uses, such as the cost of amount / cost > 1, are kept until it has run.
        List<String> keptSelects = new ArrayList<>(Arrays.asList(selects));
        if(havingExpression != null) {
            // Only having fields that exist in the child and are not already selected get added,
            // and they go after the requested selects.
            List<String> childFields = Arrays.asList(dataSet.getRowMeta().getFieldNames());
            ExpressionUtils.extractFieldName(havingExpression).stream()
                    .filter(field -> childFields.contains(field) && !keptSelects.contains(field))
                    .forEach(keptSelects::add);
        }
        dataSet = dataSet.select(keptSelects.toArray(new String[0]));
        if(havingExpression != null) {
            dataSet = dataSet.where(havingExpression.toString());
        }
        // Trimming keeps the first selects.length fields, which relies on the extra having fields
        // being at the end. E.g. selects [ratio] with having cost > 1 selects ratio and cost,
        // filters, then keeps only ratio.
        if(keptSelects.size() > selects.length) {
            dataSet = dataSet.select(Arrays.copyOf(dataSet.getRowMeta().getFieldNames(), selects.length));
        }
        return dataSet;
    }
}

/*
 * Joins the first child (left) with the second (right) under the node's join type, equating key
 * columns pairwise and selecting each side's requested columns. A second projection then fills a
 * null left key from its right partner, so unmatched right rows still show a key. That projection
 * also drops the r_ helper columns, and the node's WHERE filter is applied last.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.planning.JoinNode;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

public class JoinNodeExecutor extends AbstractNodeDataSetExecutor<JoinNode> {
    @Override
    public DataSet execute0(JoinNode node, List<DataSet> children, QueryContext queryContext) {
        DataSet leftDataSet = children.get(0);
        DataSet rightDataSet = children.get(1);

        JoinDataSet joinDataSet = leftDataSet.join(rightDataSet, toJoinType(node));
        List<SingleColumn> onExpressionLefts = node.getOnExpressionLefts();
        List<SingleColumn> onExpressionRights = node.getOnExpressionRights();
        // Maps each left key name to its right key name; a left key listed twice keeps only its
        // last partner here, though on() still receives both pairs.
        Map<String, String> left2Right = new HashMap<>(8);
        for (int i = 0; i < onExpressionLefts.size(); i ++) {
            SingleColumn column = onExpressionLefts.get(i);
            // A key is named by its alias if it has one, else by its expression text; the two
            // lists are paired by position.
            String left = "" + (column.getAlias().isPresent() ? column.getAlias().get() : column.getExpression());
            column = onExpressionRights.get(i);
            String right = "" + (column.getAlias().isPresent() ? column.getAlias().get() : column.getExpression());
            left2Right.put(left, right);
            joinDataSet = joinDataSet.on(left, right);
        }

        String[] leftSelects = toSelectItems(node.getLeftSelectItems());
        String[] rightSelects = toSelectItems(node.getRightSelectItems());

        ArrayList<String> rightSelectList = new ArrayList<>(rightSelects.length);
        for (int i = 0; i < rightSelects.length; i ++) {
            rightSelectList.add(rightSelects[i]);
        }
        // Each right key column is added once as r_<name>, even when also selected, so the
        // projection below can reference it after finish().
        left2Right.values().forEach(item -> {
            if (!rightSelectList.contains(item + " as r_" + item)) {
                rightSelectList.add(item + " as r_" + item);
            }
        });
        String[] tempAddingRightSelects = rightSelectList.toArray(new String[0]);
        joinDataSet = joinDataSet.select(leftSelects, tempAddingRightSelects);

        DataSet dataSet = joinDataSet.finish();

        ArrayList<String> projectSelects = new ArrayList<>();
        for (String item : leftSelects) {
            // Only a select item whose text equals a key name exactly is rewritten; an aliased or
            // computed item passes through unchanged.
            if (left2Right.containsKey(item)) {
                // For the key pair id/cust_id this builds "(case when id is null then r_cust_id else
                // id end) as id", keeping the left name.
                item = "(case when " + item + " is null then r_" + left2Right.get(item) + " else " + item + " end) as " + item;
            }
            projectSelects.add(item);
        }
        // Right items are copied as selected, which leaves the r_ helper columns out of the
        // result.
        for (String item : rightSelects) {
            projectSelects.add(item);
        }
        dataSet = dataSet.select(projectSelects.toArray(new String[projectSelects.size()]));

        Expression whereExpression = node.getWhereExpression();
        if (whereExpression != null) {
            // The filter runs after the projection, so it sees the merged key values and the
            // projected column names.
            dataSet = dataSet.where(SqlFormatter.formatSql(whereExpression));
        }

        return dataSet;
    }

    /**
     * Each column's toString text is the form that the DataSet select calls and the key match
     * above work with.
     */
    private String[] toSelectItems(List<SingleColumn> selectSingleColumns) {
        List<String> selectItems = selectSingleColumns.stream().map(c -> c.toString()).collect(Collectors.toList());
        return selectItems.toArray(new String[selectItems.size()]);
    }

    /**
     * LEFT, RIGHT and FULL map directly; any other value falls through to INNER.
     */
    private JoinType toJoinType(JoinNode joinNode) {
        switch (joinNode.getJoinType()) {
            case LEFT:
                return JoinType.LEFT;
            case RIGHT:
                return JoinType.RIGHT;
            case FULL:
                return JoinType.FULL;
        }
        return JoinType.INNER;
    }
}

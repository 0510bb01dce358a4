/*
 * Holds one right-hand branch of a calculated-column split: a type tag, the dimensions to join on,
 * the calculated select items, and the logical columns that the calculated items map to.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit;

import java.util.List;

import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

public class CalculateJoinRightPart {

    /**
     * type and dimensionSingleColumns are package-private and not final, unlike the other three
     * fields, so code in this package can reassign them.
     */
    String type;

    // 维度列
    List<SingleColumn> dimensionSingleColumns; // select 后面涉及到的维度

    /**
     * The constructor parameters are singular names, but each one holds a list.
     */
    private final List<SingleColumn> calculateSelectItems; // select 后面涉及到的计算列，原始的计算公式，例如 sum(a)+sum(b) as c
    private final List<LogicalColumn> calculateLogicalColumns; // select 后面涉及到的计算列，计算列 c
    private final List<LogicalColumn> calculateMappingLogicalColumns; // select 的计算列，计算列 c 的子列 a,b


    public CalculateJoinRightPart(String type, List<SingleColumn> dimensionSingleColumns,
                                  List<SingleColumn> calculateSelectItem,
                                  List<LogicalColumn> calculateLogicalColumn,
                                  List<LogicalColumn> calculateMappingLogicalColumn) {
        this.type = type;
        this.dimensionSingleColumns = dimensionSingleColumns;

        this.calculateSelectItems = calculateSelectItem;
        this.calculateLogicalColumns = calculateLogicalColumn;
        this.calculateMappingLogicalColumns = calculateMappingLogicalColumn;
    }

    public String getType() {
        return type;
    }

    public List<SingleColumn> getDimensionSingleColumns() {
        return dimensionSingleColumns;
    }


    public List<SingleColumn> getCalculateSelectItems() {
        return calculateSelectItems;
    }

    public List<LogicalColumn> getCalculateLogicalColumns() {
        return calculateLogicalColumns;
    }

    public List<LogicalColumn> getCalculateMappingLogicalColumns() {
        return calculateMappingLogicalColumns;
    }
}

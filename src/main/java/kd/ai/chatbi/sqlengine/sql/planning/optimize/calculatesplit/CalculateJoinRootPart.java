/*
 * Holds the root side of a calculated-column split. It keeps the query struct, every dimension and
 * ordinary measure select item, the join dimensions, the calculated select items, a map from each
 * calculated item to its renamed form, and the temporary col_xx columns that join the branches to
 * the root. The constructor stores each list and the map as given. The getters return those same
 * objects, so a change made through one holder is seen by all holders.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.calculatesplit;

import java.util.List;
import java.util.Map;

import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;

public class CalculateJoinRootPart {
    /**
     * The query struct is passed in by the caller, and this class does not create or change it.
     */
    private final QueryStruct queryStruct;

    // tempAddingMappingColumnsForCalculated 和  calculatedSelectItems 对应
    // select 所有的维度列和普通度量列  dim1, agg(col1)
    List<SingleColumn> allSelectItems;
    // select 后面涉及到的维度
    // 被拆分的 join 表，根表需要把这里的维度加到 join 条件中
    List<SingleColumn> dimensionSingleColumns;
    /**
     * This list and the rename map describe the same calculated items before and after renaming.
     */
    private final List<SingleColumn> calculatedSelectItems; // select 后面涉及到的计算列
    // select a+sum(b) as c ==> select col_1, col_2 as c
    private final Map<SingleColumn, SingleColumn> calculatedSeletItemPairMap; // select 计算列改名后的映射
    /**
     * These temporary columns pair with the calculated select items in order. Both the root query
     * and the branches must emit them, or the join condition cannot match.
     */
    final List<SingleColumn> tempAddingMappingColumnsForCalculated; // 根部分形成左列，新增的 col_xx 临时列，用于分支部分和根部分的 join 条件

    public CalculateJoinRootPart(QueryStruct queryStruct,
                                 List<SingleColumn> allSingleColumns,
                                 List<SingleColumn> dimensionSingleColumns,
                                 List<SingleColumn> calculatedSelectItems,
                                 Map<SingleColumn, SingleColumn> calculatedSeletItemPairMap,
                                 List<SingleColumn> tempAddingMappingColumnsForCalculated
    ) {
        this.queryStruct = queryStruct;
        this.allSelectItems = allSingleColumns;
        this.dimensionSingleColumns = dimensionSingleColumns;
        this.calculatedSelectItems = calculatedSelectItems;
        this.calculatedSeletItemPairMap = calculatedSeletItemPairMap;
        this.tempAddingMappingColumnsForCalculated = tempAddingMappingColumnsForCalculated;
    }

    public List<SingleColumn> getAllSelectItems() {
        return allSelectItems;
    }

    public List<SingleColumn> getCalculatedSelectItems() {
        return calculatedSelectItems;
    }


    public Map<SingleColumn, SingleColumn> getCalculatedSeletItemPairMap() {
        return calculatedSeletItemPairMap;
    }

    public List<SingleColumn> getDimensionSingleColumns() {
        return dimensionSingleColumns;
    }

    public List<SingleColumn> getTempAddingMappingColumnsForCalculated() {
        return tempAddingMappingColumnsForCalculated;
    }

    public QueryStruct getQueryStruct() {
        return queryStruct;
    }
}

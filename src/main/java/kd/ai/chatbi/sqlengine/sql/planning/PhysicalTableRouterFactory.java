/*
 * Builds the planner's PhysicalTableRouter; the only path creates an OrderablePhysicalTableRouter.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;

public class PhysicalTableRouterFactory {

    public static PhysicalTableRouter createRouter(DataModel dataModel,
                                                   LogicalTable logicalTable,
                                                   List<LogicalColumn> allDimensionColumnList,
                                                   List<LogicalColumn> allDimensionColumnListWithoutSelect,
                                                   List<LogicalColumn> allMeasureColumnList) {
        // Both dimension lists and the measure list are passed through as given, with no checks
        // here, so any validation happens in the router.
        return new OrderablePhysicalTableRouter(
                dataModel, logicalTable, allDimensionColumnList, allDimensionColumnListWithoutSelect, allMeasureColumnList);
    }
}

/*
 * Contract for routing query columns to physical tables: callers run process, then read the chosen
 * tables and each measure's table.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import java.util.List;
import java.util.Set;

import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;

public interface PhysicalTableRouter {

    void process();

    boolean isSamePhysicalTable();

    Set<PhysicalTable> getPhysicalTableSet();

    PhysicalTable getMeasurePhysicalTable(LogicalColumn logicalColumn);

    List<LogicalColumn> getMissDimensionInSelect(PhysicalTable physicalTable);
}

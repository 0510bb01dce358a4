/*
 * Checks planning of a query whose columns come from two physical tables: the logical plan splits
 * and joins, and the optimizer turns it into one aggregated physical query per table, whichever of
 * the two optimizer entry points is used.
 */
package kd.ai.chatbi.sqlengine.sql.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.planning.optimize.OptimizerFactory;
import kd.ai.chatbi.sqlengine.sql.tree.Query;

class PlannerFactoryTest {

    @Test
    void optimizedPlanShowsOnePhysicalQueryPerTable() {
        QueryContext context = ExampleQueries.context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL).build();
        QueryStruct struct = QueryStruct.fromQuerySpecification(((Query) new SqlParser()
                .createStatement("SELECT org, amount, target FROM sales WHERE biz_date = '2024-02'")).getQueryBody());

        String logical = PlannerFactory.createLogicalPlanner(struct, context).plan().toString();
        assertTrue(logical.contains("LogicalSplitNode") && logical.contains("JoinNode"), logical);
        // Before optimization the plan names only logical tables, so the physical table sales_day
        // must not appear.
        assertFalse(logical.contains("sales_day"), logical);

        String optimized = PlannerFactory.createPlannerWithOptimizer(struct, context).plan().toString();
        // amount comes from the daily table, where the month is widened to February's day range
        // and status C is required; target comes from the monthly table, where the month value is
        // compared as is.
        assertTrue(optimized.contains("SELECT f_org AS org, SUM(f_amount) AS amount FROM sales_day "
                + "WHERE (((f_date >= '2024-02-01') AND (f_date <= '2024-02-29')) AND (f_status = 'C')) GROUP BY f_org"), optimized);
        assertTrue(optimized.contains("SELECT f_org AS org, SUM(f_target) AS target FROM sales_month "
                + "WHERE (f_month = '2024-02') GROUP BY f_org"), optimized);
        // Optimizing a fresh logical plan by hand must print the same plan as
        // createPlannerWithOptimizer, so both paths have to stay equivalent.
        assertEquals(optimized, OptimizerFactory.createOptimizer()
                .optimize(PlannerFactory.createLogicalPlanner(struct, context).plan(), context).toString());
    }
}

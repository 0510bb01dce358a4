/*
 * Checks that a parsed query over a physical table renders back to SQL and runs against the
 * example database. The first test expects toKsql and convertToKsql(...).toSql() to give the same
 * text, with the period value turned into a date range, and runs both the plain and the ksql text.
 * The second plans a quarter-level logical query with the optimizer, walks down to the physical
 * node and runs its SQL. run joins the first two columns of each row with a bar.
 */
package kd.ai.chatbi.sqlengine.sql.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.example.ExampleMain;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;
import kd.ai.chatbi.sqlengine.sql.planning.PhysicalQueryNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlanNode;
import kd.ai.chatbi.sqlengine.sql.planning.PlannerFactory;
import kd.ai.chatbi.sqlengine.sql.tree.Query;

class QueryStructTest {

    @Test
    void physicalQueryRendersAsSqlThatH2Runs() throws Exception {
        QueryContext context = ExampleQueries.context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL).build();
        QueryStruct struct = QueryStruct.fromQuerySpecification(((Query) new SqlParser().createStatement(
                "SELECT f_org AS org, SUM(f_amount) AS amount FROM sales_day WHERE f_date = '2024-02' AND f_status = 'C' "
                        + "GROUP BY f_org HAVING amount > 100 ORDER BY org LIMIT 5")).getQueryBody());
        // The month '2024-02' becomes the inclusive range 2024-02-01 to 2024-02-29, since 2024 is
        // a leap year; conditions come back fully parenthesized and ORDER BY gains an explicit
        // ASC.
        String ksql = "SELECT f_org AS org, SUM(f_amount) AS amount FROM sales_day "
                + "WHERE (((f_date >= '2024-02-01') AND (f_date <= '2024-02-29')) AND (f_status = 'C')) "
                + "GROUP BY f_org HAVING (amount > 100) ORDER BY org ASC LIMIT 5";
        assertEquals(ksql, struct.toKsql(context));
        assertEquals(ksql, struct.convertToKsql(context).toSql());
        try (Connection connection = ExampleMain.openDatabase(context.getDataModel())) {
            // the period value is a literal to the database; only the ksql form finds February's rows
            assertEquals(List.of(), run(connection, struct.toSql()));
            // Only org A passes HAVING amount > 100 among February rows with status C.
            assertEquals(List.of("A|150.00"), run(connection, struct.toKsql(context)));
        }
    }

    @Test
    void plannedPhysicalQueryRunsOnH2() throws Exception {
        QueryContext context = ExampleQueries.context(QueryAggLevel.QUARTER, PhysicalSqlExecutorCapability.FULL).build();
        QueryStruct struct = QueryStruct.fromQuerySpecification(((Query) new SqlParser()
                .createStatement("SELECT biz_date, amount FROM sales WHERE biz_date = '2024'")).getQueryBody());
        PlanNode node = PlannerFactory.createPlannerWithOptimizer(struct, context).plan();
        // Follows the first child at each level, so this relies on the physical query lying on
        // that first-child path.
        while (!(node instanceof PhysicalQueryNode)) {
            node = node.getChildren().get(0);
        }
        try (Connection connection = ExampleMain.openDatabase(context.getDataModel())) {
            // At quarter level the year '2024' yields one row per quarter; ORDER BY 1 fixes the
            // row order that the list comparison depends on.
            assertEquals(List.of("2024-Q1|520.00", "2024-Q2|130.00"),
                    run(connection, ((PhysicalQueryNode) node).getQueryStruct().toSql() + " ORDER BY 1"));
        }
    }

    private static List<String> run(Connection connection, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                // Reads only the first two columns, so every query run here must select at least
                // two.
                rows.add(resultSet.getString(1) + "|" + resultSet.getString(2));
            }
        }
        return rows;
    }
}

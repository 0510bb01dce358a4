/*
 * Runs the query engine end to end on the shared H2 example database and checks rows, column
 * names, debug output and error messages. Most cases go through ExampleQueries.query with the FULL
 * executor capability, and simple() repeats some of them with the SIMPLE capability to show that
 * both give the same rows. Two tests build their own context: one uses a changed model with its
 * own database, and the other turns debug on while standard output is captured.
 */
package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.context;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelParser;
import kd.ai.chatbi.sqlengine.example.ExampleMain;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;
import kd.ai.chatbi.sqlengine.example.H2PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.bos.algo.DataSet;

/**
 * The core jobs on the example data: 2024-Q1 completed sales are A 270, B 150, C 100 (B's cancelled
 * 999 on 2024-02-07 is removed by the model's physical filter).
 */
class QueryEngineTest {
    /**
     * amount > 100 compares the summed Q1 amounts, so C's 100 drops out. Sorting by the alias
     * total then puts A 270 first, and LIMIT 1 keeps only that row.
     */
    private static final String TOP_ORGS = "SELECT org AS o, amount AS total FROM sales "
            + "WHERE biz_date >= '2024-01-01' AND biz_date < '2024-04-01' AND amount > 100 ORDER BY total DESC LIMIT 1";

    @Test
    void fullExecutorAggregatesFiltersOrdersAndLimits() {
        assertEquals(List.of("A|270"), query(QueryAggLevel.MONTH, TOP_ORGS));
        // A quarter literal such as '2024-Q1' is accepted as the date period of a month-level
        // query.
        assertEquals(List.of("A|270", "B|150", "C|100"),
                query(QueryAggLevel.MONTH, "SELECT org, amount FROM sales WHERE biz_date = '2024-Q1' ORDER BY org"));
        // a ratio filter runs on the sums, though cost is not selected: only B's 150 / 80 passes
        assertEquals(List.of("B|150"), query(QueryAggLevel.MONTH, "SELECT org, amount FROM sales "
                + "WHERE biz_date = '2024-Q1' AND amount / cost * 100 > 170 ORDER BY org"));
    }

    /**
     * Totals across both years are 2023 plus 2024 per org: A 675 = 350 + 325, B 255 = 60 + 195, C
     * 208 = 78 + 130, and 350 + 60 + 78 gives the 2023 total of 488.
     */
    @Test
    void simpleExecutorGivesTheSameRowsAndFiltersDateFunctionsInMemory() {
        assertEquals(List.of("A|270"), simple(TOP_ORGS));
        // Raising the limit to two adds B 150; C stays out because 100 is not above 100.
        assertEquals(List.of("A|270", "B|150"), simple(TOP_ORGS.replace("LIMIT 1", "LIMIT 2")));
        // The period is given through year() and month() on biz_date rather than as a literal, and
        // the SIMPLE capability still returns one row per month: January 150 and February 210.
        assertEquals(List.of("2024-01|150", "2024-02|210"), simple("SELECT biz_date, amount FROM sales "
                + "WHERE year(biz_date) = 2024 AND month(biz_date) IN (1, 2) ORDER BY biz_date"));
        // day(...) alone keeps only the rows after the 9th: 2024-01-10 A, 2024-01-20 C, 2024-03-31 B
        assertEquals(List.of("A|120", "B|90", "C|30"), simple("SELECT org, amount FROM sales "
                + "WHERE year(biz_date) = 2024 AND quarter(biz_date) = 1 AND day(biz_date) > 9 ORDER BY org"));
        // a ratio nested in other arithmetic is still a ratio of the sums: A 270 / 160, B 150 / 80
        assertEquals(List.of("A|168.75", "B|187.5"), simple("SELECT org, amount / cost * 100 AS r FROM sales "
                + "WHERE biz_date = '2024-Q1' ORDER BY org LIMIT 2"));
        // an OR holding true filters nothing once the date functions are taken out
        assertEquals(List.of("A|270", "B|150", "C|100"), simple("SELECT org, amount FROM sales "
                + "WHERE year(biz_date) = 2024 AND quarter(biz_date) = 1 AND (org = 'A' OR true) ORDER BY org"));
        // a year with only a lower bound keeps every later year
        assertEquals(List.of("A|325", "B|195", "C|130"),
                simple("SELECT org, amount FROM sales WHERE year(biz_date) >= 2024 ORDER BY org"));
        // year predicates joined by OR keep the rows of each side
        assertEquals(List.of("A|675", "B|255", "C|208"), simple("SELECT org, amount FROM sales "
                + "WHERE year(biz_date) = 2023 OR year(biz_date) >= 2024 ORDER BY org"));
    }

    /**
     * Amount and target come from different physical tables; each side is summed by the selected
     * dimensions, and the two results are matched on org in the first query and on month in the
     * second.
     */
    @Test
    void measuresOfTwoPhysicalTablesAreJoinedOnTheirDimensions() {
        assertEquals(List.of("A|150|140", "B|60|50"), query(QueryAggLevel.MONTH,
                "SELECT org, amount, target FROM sales WHERE biz_date = '2024-02' ORDER BY org"));
        assertEquals(List.of("2024-01|150|140", "2024-02|210|190", "2024-03|160|160"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, target FROM sales WHERE biz_date = '2024-Q1' ORDER BY biz_date"));
    }

    /**
     * The model is edited so that amount's sales_month mapping loses its region column and moves
     * to order 1. Ordering by region must then take amount from a table that does have region;
     * east 420 equals A 270 plus B 150.
     */
    @Test
    void orderByDimensionKeepsTheMeasureOnATableThatHasIt() throws Exception {
        // amount prefers sales_month, which here has no region
        DataModel model = DataModelParser.parseXml(ExampleQueries.MODEL_XML
                .replace("<mapping physical_table=\"sales_month\" physical_column_name=\"f_region\"/>", "")
                .replace("order=\"1\"/><mapping physical_table=\"sales_month\" physical_column_name=\"f_amount\" order=\"2\"",
                        "order=\"2\"/><mapping physical_table=\"sales_month\" physical_column_name=\"f_amount\" order=\"1\""));
        // A separate database is built from the edited model and closed along with the connection,
        // leaving the shared database untouched.
        try (Connection connection = ExampleMain.openDatabase(model)) {
            QueryContext context = QueryContext.builder().dataModel(model).queryAggLevel(QueryAggLevel.MONTH)
                    .physicalSqlExecutor(new H2PhysicalSqlExecutor(connection, PhysicalSqlExecutorCapability.FULL)).build();
            assertEquals(List.of("east|420", "west|100"), rows(QueryEngine.query(context,
                    "SELECT region, amount FROM sales WHERE biz_date = '2024-Q1' ORDER BY region")));
        }
    }

    /**
     * profit is defined as amount - cost, so A 110 is 270 - 160 and B 70 is 150 - 80.
     */
    @Test
    void calculatedExpressionColumnIsSubstituted() {
        DataSet profits = QueryEngine.query(context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL).build(),
                "SELECT org, profit FROM sales WHERE biz_date = '2024-Q1' ORDER BY org");
        // The result column keeps the selected name profit, not the expression it stands for.
        assertEquals(List.of("org", "profit"), List.of(profits.getRowMeta().getFieldNames()));
        assertEquals(List.of("A|110", "B|70", "C|40"), rows(profits));
        // profit > 50 is applied to the substituted expression, which drops C's 40.
        assertEquals(List.of("A|110", "B|70"), query(QueryAggLevel.MONTH,
                "SELECT org, profit FROM sales WHERE biz_date = '2024-Q1' AND profit > 50 ORDER BY org"));
        String byProfit = "SELECT org, profit FROM sales WHERE biz_date = '2024-Q1' ORDER BY profit DESC";
        assertEquals(List.of("A|110", "B|70", "C|40"), query(QueryAggLevel.MONTH, byProfit));
        // Sorting on the calculated column gives the same order with either capability.
        assertEquals(List.of("A|110", "B|70", "C|40"), simple(byProfit));
    }

    @Test
    void debugPrintsEveryNodeAndKeepsTheResult() {
        // System.out is swapped for a buffer and always restored in the finally block, so a failed
        // query cannot leave later tests printing into it.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        List<String> result;
        try {
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            result = rows(QueryEngine.query(context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL)
                    .debug(true).build(), "SELECT org, amount, target FROM sales WHERE biz_date = '2024-02' ORDER BY org"));
        } finally {
            System.setOut(original);
        }
        assertEquals(List.of("A|150|140", "B|60|50"), result);
        String text = printed.toString(StandardCharsets.UTF_8);
        // The plan for a two-table query prints both a join node and physical query nodes.
        assertTrue(text.contains("Node:JoinNode") && text.contains("Node:PhysicalQueryNode"), text);
        // Intermediate rows are printed unformatted, so target shows its two stored decimals here,
        // while rows() turns the same value into 50.
        assertTrue(text.contains("{org=B, target=50.00}"), text);
    }

    @Test
    void refusals() {
        // Each message is matched as a substring, so the engine may add context around it; 'SELECT
        // *' is already refused while the SQL text is parsed.
        assertRefused("Illegal identifier: nosuch", "SELECT org, nosuch FROM sales WHERE biz_date = '2024'");
        assertRefused("No measure column", "SELECT org FROM sales WHERE biz_date = '2024'");
        assertRefused("Query has no date column", "SELECT org, amount FROM sales");
        assertRefused("Order by item is not field: (amount * 2)",
                "SELECT org, amount FROM sales WHERE biz_date = '2024' ORDER BY amount * 2");
        assertRefused("line 1:8: mismatched input '*'", "SELECT * FROM sales");
        assertRefused("Unsupported date period format: 2024-13x",
                "SELECT org, amount FROM sales WHERE biz_date = '2024-13x'");
    }

    /**
     * Always runs the FULL month-level path, and fails unless a SqlEngineException is thrown whose
     * message contains the expected text.
     */
    private static void assertRefused(String message, String sql) {
        SqlEngineException error = assertThrows(SqlEngineException.class, () -> query(QueryAggLevel.MONTH, sql));
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    /**
     * Runs the same month-level query as ExampleQueries.query, but with an executor that reports
     * the SIMPLE capability.
     */
    private static List<String> simple(String sql) {
        return rows(QueryEngine.query(context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.SIMPLE).build(), sql));
    }
}

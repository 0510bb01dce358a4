/*
 * End-to-end tests of how period values on the date dimension in WHERE are expanded and then
 * rolled up to the requested aggregation level. Most queries go through ExampleQueries.query on
 * the shared example model, which returns each row as pipe-joined values. The last test edits its
 * own model and H2 data so that the day and month tables hold compact date strings, and it calls
 * QueryEngine directly.
 */
package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.example.ExampleMain;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;
import kd.ai.chatbi.sqlengine.example.H2PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;

/**
 * Period values in WHERE and the roll-up of the date column; monthly sales 2024-01 150, 2024-02
 * 210, 2024-03 160, 2024-05 130, 2023 488 in all.
 */
class DateQueryTest {
    /**
     * One quarter filter is reused at every level. The quarter total 520 is 150 + 210 + 160, so
     * each coarser level must report exactly that sum.
     */
    private static final String Q1 = "SELECT biz_date, amount FROM sales WHERE biz_date = '2024-Q1' ORDER BY biz_date";

    @Test
    void quarterValueRollsUpToEachLevel() {
        assertEquals(List.of("2024-01|150", "2024-02|210", "2024-03|160"), query(QueryAggLevel.MONTH, Q1));
        assertEquals(List.of("2024-Q1|520"), query(QueryAggLevel.QUARTER, Q1));
        assertEquals(List.of("2024-H1|520"), query(QueryAggLevel.HALF_YEAR, Q1));
        assertEquals(List.of("2024|520"), query(QueryAggLevel.YEAR, Q1));
    }

    @Test
    void listsAndRangesInEachColumnFormat() {
        // Excluding 2024-01 and 2024-03 leaves 2024-02 (210) and 2024-05 (130), giving 2024 a
        // total of 340, while 2023 keeps its full 488.
        assertEquals(List.of("2023|488", "2024|340"), query(QueryAggLevel.YEAR,
                "SELECT biz_date, amount FROM sales WHERE biz_date NOT IN ('2024-01', '2024-03') ORDER BY biz_date"));
        // A month and a single day are mixed in one IN list: 2024-01 contributes its days 120 and
        // 30, which sum to the 150 month total, and 2024-03-31 contributes only its 90.
        assertEquals(List.of("2024-01-10|120", "2024-01-20|30", "2024-03-31|90"), query(QueryAggLevel.DAY,
                "SELECT biz_date, amount FROM sales WHERE biz_date IN ('2024-01', '2024-03-31') ORDER BY biz_date"));
        // target lives only in the yyyy-MM month table
        assertEquals(List.of("2024-02|190", "2024-03|160", "2024-05|130"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, target FROM sales WHERE biz_date >= '2024-02' AND biz_date < '2024-H2' ORDER BY biz_date"));
        // A year value filters the month table, and its months roll up into quarters: Q1 is 140 +
        // 190 + 160 = 490 and Q2 is 130.
        assertEquals(List.of("2024-Q1|490", "2024-Q2|130"), query(QueryAggLevel.QUARTER,
                "SELECT biz_date, target FROM sales WHERE biz_date = '2024' ORDER BY biz_date"));
    }

    @Test
    void dayAndMonthTablesStoredAsYyyyMMddAndYyyyMM() throws Exception {
        DataModel model = ExampleQueries.model();
        // The model's column formats change to compact forms, and the UPDATEs below strip the
        // dashes from the stored rows to match, so 2024-01-10 becomes 20240110 and 2024-01 becomes
        // 202401.
        model.getPhysicalTable("sales_day").getColumn("f_date").setDateFormat("yyyyMMdd");
        model.getPhysicalTable("sales_month").getColumn("f_month").setDateFormat("yyyyMM");
        try (Connection connection = ExampleMain.openDatabase(model);
             Statement statement = connection.createStatement()) {
            statement.execute("UPDATE sales_day SET f_date = REPLACE(f_date, '-', '')");
            statement.execute("UPDATE sales_month SET f_month = REPLACE(f_month, '-', '')");
            // The same model and connection feed the engine, so the filter value '2024-Q1' must
            // still be matched against the compact stored dates.
            QueryContext context = QueryContext.builder().dataModel(model).queryAggLevel(QueryAggLevel.MONTH)
                    .physicalSqlExecutor(new H2PhysicalSqlExecutor(connection, PhysicalSqlExecutorCapability.FULL)).build();
            // both tables write months as yyyyMM, so their measures join on the date
            assertEquals(List.of("202401|150|140", "202402|210|190", "202403|160|160"), rows(QueryEngine.query(context,
                    "SELECT biz_date, amount, target FROM sales WHERE biz_date = '2024-Q1' ORDER BY biz_date")));
            // toBuilder keeps the model and executor and changes only the level.
            context = context.toBuilder().queryAggLevel(QueryAggLevel.QUARTER).build();
            // A range and an exclusion combined: months 2024-01 to 2024-03 minus 2024-02 leave 150
            // + 160 = 310 for the quarter.
            assertEquals(List.of("2024-Q1|310"), rows(QueryEngine.query(context,
                    "SELECT biz_date, amount FROM sales WHERE biz_date NOT IN ('2024-02') AND biz_date >= '2024-01' AND biz_date < '2024-04'")));
        }
    }
}

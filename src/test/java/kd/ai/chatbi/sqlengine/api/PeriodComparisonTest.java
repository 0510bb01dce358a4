/*
 * End-to-end tests for calculated period-comparison measures: growth ratio, prior-period value and
 * delta for year-over-year, month-over-month, quarter-over-quarter and half-year comparisons, plus
 * a day-level model built inline. Each expected row is pipe-joined values. The expected ratios
 * equal (current − prior) / prior, and when the prior period has no data, ratio and prior value
 * come back as null.
 */
package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.DataModelParser;
import kd.ai.chatbi.sqlengine.example.ExampleMain;
import kd.ai.chatbi.sqlengine.example.H2PhysicalSqlExecutor;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;

/**
 * Period comparisons on the example's monthly totals: 2023-02 100, 2023-03 128, 2023-12 200,
 * 2023-Q4 = 2023-H2 = 260; 2024-01 150, 2024-02 210, 2024-03 160, 2024-Q1 520, 2024-H1 650.
 */
class PeriodComparisonTest {

    @Test
    void yearOverYearWithPriorValueAndDelta() {
        // 2024-02 gives (210 − 100) / 100 = 1.1 with prior 100 and delta 110. 2024-03 gives (160 −
        // 128) / 128 = 0.25 with prior 128 and delta 32.
        assertEquals(List.of("2024-02|210|1.1|100|110", "2024-03|160|0.25|128|32"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy, amount_yoy_v, amount_yoy_delta FROM sales "
                        + "WHERE biz_date IN ('2024-02', '2024-03') ORDER BY biz_date"));
        // 2023-05 has no sales, so growth and prior value are null
        assertEquals(List.of("2024-05|130|null|null"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy, amount_yoy_v FROM sales WHERE biz_date = '2024-05'"));
    }

    @Test
    void monthQuarterAndHalfYearComparisonsReachIntoThePreviousYear() {
        // For January, month-over-month reaches back to 2023-12: (150 − 200) / 200 = −0.25, with
        // delta −50.
        assertEquals(List.of("2024-01|150|-0.25|200|-50"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_mom, amount_mom_v, amount_mom_delta FROM sales WHERE biz_date = '2024-01'"));
        // 2024-Q1 is compared with 2023-Q4: (520 − 260) / 260 = 1, with prior value 260.
        assertEquals(List.of("2024-Q1|1|260"), query(QueryAggLevel.QUARTER,
                "SELECT biz_date, amount_qoq, amount_qoq_v FROM sales WHERE biz_date = '2024-Q1'"));
        // 2024-H1 is compared with 2023-H2: (650 − 260) / 260 = 1.5, with delta 650 − 260 = 390.
        assertEquals(List.of("2024-H1|1.5|390"), query(QueryAggLevel.HALF_YEAR,
                "SELECT biz_date, amount_hoh, amount_hoh_delta FROM sales WHERE biz_date = '2024-H1'"));
    }

    @Test
    void conditionOnACalculatedMeasureAppliesAfterTheJoin() {
        // amount_yoy > 0.5 keeps 2024-02 (1.1) and drops 2024-03 (0.25), which requires the ratio
        // to exist before the condition is tested.
        assertEquals(List.of("2024-02|210|1.1"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy FROM sales "
                        + "WHERE biz_date IN ('2024-02', '2024-03') AND amount_yoy > 0.5"));
        // an OR holding true filters nothing
        assertEquals(List.of("2024-02|210|1.1", "2024-03|160|0.25"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy FROM sales "
                        + "WHERE biz_date IN ('2024-02', '2024-03') AND (org = 'A' OR true) ORDER BY biz_date"));
    }

    @Test
    void calculatedMeasureInsideAnExpressionIsComputed() {
        // The measure is computed first and then scaled: 1.1 × 100 = 110 and 0.25 × 100 = 25.
        assertEquals(List.of("2024-02|110", "2024-03|25"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount_yoy * 100 AS pct FROM sales WHERE biz_date IN ('2024-02', '2024-03') ORDER BY biz_date"));
    }

    @Test
    void dayLevelComparisonsOnAYyyyMMddColumn() throws Exception {
        // Inline model with one day table stored as yyyyMMdd. dt is the default date, and rev_mom
        // and rev_yoy are calculated from rev by the mom and yoy functions.
        DataModel model = DataModelParser.parseXml("""
                <data_model><physical_tables><physical_table name="shop_day"><columns>
                  <column name="f_date" type="STRING" date_format="yyyyMMdd"/>
                  <column name="f_city" type="STRING"/><column name="f_rev" type="DECIMAL"/>
                </columns></physical_table></physical_tables>
                <logical_tables><logical_table name="shop_kpi"><columns>
                  <column name="dt" type="DATE" kind="DIMENSION" isDefaultDate="true">
                    <mappings><mapping physical_table="shop_day" physical_column_name="f_date"/></mappings></column>
                  <column name="city" type="STRING" kind="DIMENSION">
                    <mappings><mapping physical_table="shop_day" physical_column_name="f_city"/></mappings></column>
                  <column name="rev" type="DECIMAL" kind="MEASURE">
                    <mappings><mapping physical_table="shop_day" physical_column_name="f_rev"/></mappings></column>
                  <column name="rev_mom" type="DECIMAL" kind="MEASURE">
                    <calculate function="mom"><arguments><argument>rev</argument></arguments></calculate></column>
                  <column name="rev_yoy" type="DECIMAL" kind="MEASURE">
                    <calculate function="yoy"><arguments><argument>rev</argument></arguments></calculate></column>
                </columns></logical_table></logical_tables></data_model>""");
        // One connection serves every executor built in the loop and is closed after all of them.
        try (Connection connection = ExampleMain.openDatabase(model)) {
            // The same expected rows are asserted under every PhysicalSqlExecutorCapability value.
            for (PhysicalSqlExecutorCapability capability : PhysicalSqlExecutorCapability.values()) {
                QueryContext context = QueryContext.builder().dataModel(model).queryAggLevel(QueryAggLevel.DAY)
                        .physicalSqlExecutor(new H2PhysicalSqlExecutor(connection, capability)).build();
                // prior month 20231205 north 40, prior year 20230105 north 20
                assertEquals(List.of("20240105|40|0|1"), rows(QueryEngine.query(context,
                        "SELECT dt, rev, rev_mom, rev_yoy FROM shop_kpi WHERE dt = '2024-01-05'")));
                // Split by city: north gives (30 − 20) / 20 = 0.5, and south has no row a year
                // earlier, so its yoy is null. Their sum of 40 gives the ungrouped row above: (40
                // − 40) / 40 = 0 and (40 − 20) / 20 = 1.
                assertEquals(List.of("north|30|0.5", "south|10|null"), rows(QueryEngine.query(context,
                        "SELECT city, rev, rev_yoy FROM shop_kpi WHERE dt = '2024-01-05' ORDER BY city")));
            }
        }
    }
}

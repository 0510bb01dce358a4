package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Period comparisons on the example's monthly totals: 2023-02 100, 2023-03 128, 2023-12 200,
 * 2023-Q4 = 2023-H2 = 260; 2024-01 150, 2024-02 210, 2024-03 160, 2024-Q1 520, 2024-H1 650.
 */
class PeriodComparisonTest {

    @Test
    void yearOverYearWithPriorValueAndDelta() {
        assertEquals(List.of("2024-02|210|1.1|100|110", "2024-03|160|0.25|128|32"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy, amount_yoy_v, amount_yoy_delta FROM sales "
                        + "WHERE biz_date IN ('2024-02', '2024-03') ORDER BY biz_date"));
        // 2023-05 has no sales, so growth and prior value are null
        assertEquals(List.of("2024-05|130|null|null"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy, amount_yoy_v FROM sales WHERE biz_date = '2024-05'"));
    }

    @Test
    void monthQuarterAndHalfYearComparisonsReachIntoThePreviousYear() {
        assertEquals(List.of("2024-01|150|-0.25|200|-50"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_mom, amount_mom_v, amount_mom_delta FROM sales WHERE biz_date = '2024-01'"));
        assertEquals(List.of("2024-Q1|1|260"), query(QueryAggLevel.QUARTER,
                "SELECT biz_date, amount_qoq, amount_qoq_v FROM sales WHERE biz_date = '2024-Q1'"));
        assertEquals(List.of("2024-H1|1.5|390"), query(QueryAggLevel.HALF_YEAR,
                "SELECT biz_date, amount_hoh, amount_hoh_delta FROM sales WHERE biz_date = '2024-H1'"));
    }

    @Test
    void conditionOnACalculatedMeasureAppliesAfterTheJoin() {
        assertEquals(List.of("2024-02|210|1.1"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, amount, amount_yoy FROM sales "
                        + "WHERE biz_date IN ('2024-02', '2024-03') AND amount_yoy > 0.5"));
    }
}

/*
 * Checks proportion measures at year and month level through the shared example helpers, comparing
 * each result row as pipe-joined text.
 */
package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.divide;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Proportions on the example data: 2024 sales by org are A 325, B 195, C 130 (650 in all); 2023
 * totals 488.
 */
class ProportionTest {

    @Test
    void shareOfADimensionItsMemberAndTheTotal() {
        // amount_share divides each org by the year total (325 / 650 = 0.5), amount_share_a
        // divides it by org A (195 / 325 = 0.6), and amount_total repeats 650 on every row.
        assertEquals(List.of("2024|A|325|0.5|1|650", "2024|B|195|0.3|0.6|650", "2024|C|130|0.2|0.4|650"),
                query(QueryAggLevel.YEAR, "SELECT biz_date, org, amount, amount_share, amount_share_a, amount_total "
                        + "FROM sales WHERE biz_date = '2024' ORDER BY org"));
    }

    @Test
    void shareOfEachMonthInItsYear() {
        // Each month is divided by its own year's total, so December 2023 uses 488 while the 2024
        // months use 650; divide reproduces the engine's decimal quotient.
        assertEquals(List.of("2023-12|200|" + divide("200", "488"), "2024-01|150|" + divide("150", "650"),
                        "2024-02|210|" + divide("210", "650")),
                query(QueryAggLevel.MONTH, "SELECT biz_date, amount, amount_year_share FROM sales "
                        + "WHERE biz_date >= '2023-12' AND biz_date <= '2024-02' ORDER BY biz_date"));
    }
}

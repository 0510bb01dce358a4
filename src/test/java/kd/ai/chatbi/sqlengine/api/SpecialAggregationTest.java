/*
 * Checks balance measures that are not summed: the last dated value per group, the first row per
 * group, a prior-month value, and a default physical-table filter rule that limits balances to one
 * region.
 */
package kd.ai.chatbi.sqlengine.api;

import static kd.ai.chatbi.sqlengine.example.ExampleQueries.context;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.query;
import static kd.ai.chatbi.sqlengine.example.ExampleQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;

/**
 * Balances of the example: A 1000 (01-15), 1100 (01-31), 1200 (02-10); C 500 (01-31), 550 (02-20),
 * 520 (01-20, listed last); B 300 (02-29). balance is LASTDATE, opening is NO (first row of each group).
 */
class SpecialAggregationTest {

    @Test
    void lastDateBalanceAndFirstRowBesideASummedMeasure() {
        // C's January balance is 500 from 01-31, not the 520 listed last, because LASTDATE picks
        // by date. A month that has a balance but no amount, or the reverse, still gets a row with
        // null on the missing side.
        assertEquals(List.of("2024-01|A|1100|120", "2024-01|C|500|30", "2024-02|A|1200|150", "2024-02|B|300|60",
                        "2024-02|C|550|null", "2024-03|B|null|90", "2024-03|C|null|70"),
                query(QueryAggLevel.MONTH, "SELECT biz_date, org, balance, amount FROM sales WHERE biz_date = '2024-Q1'"));
        // opening takes the first row in listing order, so A gets 1000 from 01-15 and C gets 500,
        // because C's 01-20 row comes later in the list.
        assertEquals(List.of("2024-01|A|1000|120", "2024-01|C|500|30"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, org, opening, amount FROM sales WHERE biz_date = '2024-01'"));
        // At day level each date stands alone, so 2024-01-20 carries both C's 520 balance and its
        // 30 amount.
        assertEquals(List.of("2024-01-15|A|1000|null", "2024-01-31|A|1100|null", "2024-01-31|C|500|null",
                "2024-01-20|C|520|30", "2024-01-10|A|null|120"), query(QueryAggLevel.DAY,
                "SELECT biz_date, org, balance, amount FROM sales WHERE biz_date = '2024-01'"));
    }

    @Test
    void priorMonthBalanceOnTheDateTypedColumn() {
        // C's prior-month value on 2024-02-20 is its balance on 2024-01-20, which is 520.
        assertEquals(List.of("2024-02-20|C|550|520"), query(QueryAggLevel.DAY,
                "SELECT biz_date, org, balance, balance_mom_v FROM sales WHERE biz_date = '2024-02-20'"));
        // At month level the prior value is last month's LASTDATE balance, A 1100 and C 500; B has
        // no January balance, so it gets null.
        assertEquals(List.of("2024-02|A|1200|1100", "2024-02|B|300|null", "2024-02|C|550|500"), query(QueryAggLevel.MONTH,
                "SELECT biz_date, org, balance, balance_mom_v FROM sales WHERE biz_date = '2024-02'"));
    }

    @Test
    void defaultFilterRuleRestrictsBalancesUntilAFieldBelowItIsFiltered() {
        // The rule limits balance_day to the east region, with region placed above org in the
        // hierarchy.
        PhysicalTableFilterRule eastOnly = PhysicalTableFilterRule.builder("balance_day").addFilter("f_region", "east")
                .setFieldHierarchies(Collections.singletonList(new String[]{"f_region", "f_org"})).build();
        // Only A and B remain, and C's February balance is hidden.
        assertEquals(List.of("2024-02|A|1200|150", "2024-02|B|300|60"), withRule(eastOnly,
                "SELECT biz_date, org, balance, amount FROM sales WHERE biz_date = '2024-02'"));
        // Filtering on org, which sits below region, lifts the rule, so C's 550 comes back.
        assertEquals(List.of("2024-02|C|550|null"), withRule(eastOnly,
                "SELECT biz_date, org, balance, amount FROM sales WHERE biz_date = '2024-02' AND org = 'C'"));
    }

    /**
     * Runs a month-level FULL query with one extra filter rule added to the context.
     */
    private static List<String> withRule(PhysicalTableFilterRule rule, String sql) {
        return rows(QueryEngine.query(context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL)
                .addPhysicalTableFilterRule(rule).build(), sql));
    }
}

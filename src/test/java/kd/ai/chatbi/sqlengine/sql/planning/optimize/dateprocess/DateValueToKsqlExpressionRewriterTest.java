/*
 * Checks the date rewriters on the physical tables of the month-level example context: period
 * values in comparisons become ranges written in the column's own date format, and date functions
 * become string arithmetic on that format, refusing parts the format does not hold.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.example.ExampleQueries;
import kd.ai.chatbi.sqlengine.execute.PhysicalSqlExecutorCapability;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;

class DateValueToKsqlExpressionRewriterTest {
    private final QueryContext context = ExampleQueries.context(QueryAggLevel.MONTH, PhysicalSqlExecutorCapability.FULL).build();

    @Test
    void periodValuesBecomeRangesInTheColumnFormatOnce() {
        // On the monthly column the quarter 2023-Q2 becomes months 2023-04 through 2023-06, and
        // the org condition passes through unchanged.
        assertEquals("(((f_month >= '2023-04') AND (f_month <= '2023-06')) AND (f_org = 'A'))",
                rewriteDates("sales_month", "f_month = '2023-Q2' AND f_org = 'A'").toString());
        // CalculateJoinNodeExecutor hands the bounds over already quoted
        Expression range = rewriteDates("sales_day", "f_date >= '''2024-01''' AND f_date < '2024-H2'");
        // The extra quotes are stripped; >= '2024-01' takes January's first day and < '2024-H2'
        // the first day of the second half, so the range ends before July.
        assertEquals("((f_date >= '2024-01-01') AND (f_date < '2024-07-01'))", range.toString());
        // Rewriting the result again returns the very same instance, so an already rewritten range
        // is left alone.
        assertSame(range, ExpressionTreeRewriter.rewriteWith(new DateValueToKsqlExpressionRewriter(context, "sales_day"),
                range, context));
    }

    @Test
    void datePartsFollowTheColumnFormat() {
        DateFunctionToKsqlExpressionRewriter rewriter = new DateFunctionToKsqlExpressionRewriter(
                context.getDataModel().getPhysicalTable("sales_month"), context);
        // year reads characters 1 to 4 and the month characters 6 to 7 of a yyyy-MM value; the
        // quarter is floor((month + 2) / 3), e.g. month 05 gives floor(7 / 3) = 2.
        assertEquals("((SUBSTRING(f_month, 1, 4) = 2024) AND (FLOOR(((SUBSTRING(f_month, 6, 2) + 2) / 3)) = 1))",
                ExpressionTreeRewriter.rewriteWith(rewriter,
                        context.getSqlParser().createExpression("year(f_month) = 2024 AND quarter(f_month) = 1")).toString());
        // A month-granular column holds no day, so day() on it is refused.
        assertThrows(SqlEngineException.class, () -> ExpressionTreeRewriter.rewriteWith(rewriter,
                context.getSqlParser().createExpression("day(f_month) = 1")));
    }

    private Expression rewriteDates(String table, String where) {
        return ExpressionTreeRewriter.rewriteWith(new DateValueToKsqlExpressionRewriter(context, table),
                context.getSqlParser().createExpression(where), context);
    }
}

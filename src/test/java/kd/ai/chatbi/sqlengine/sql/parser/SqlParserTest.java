package kd.ai.chatbi.sqlengine.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.SqlFormatter;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;

class SqlParserTest {
    private final SqlParser parser = new SqlParser();

    @Test
    void queryWithEveryClausePrintsBackToAnEqualTree() {
        QuerySpecification spec = ((Query) parser.createStatement(
                "select org, sum(amount) as total from sales where biz_date >= '2024-01' and org <> 'X' "
                        + "group by org having sum(amount) > 10.5 order by total desc nulls last, org limit 5;"))
                .getQueryBody();
        String text = SqlFormatter.formatSql(spec);
        // Formatting uppercases keywords, drops the trailing semicolon, parenthesizes each binary
        // condition and writes the default ASC on org.
        assertEquals("SELECT org, sum(amount) AS total FROM sales WHERE ((biz_date >= '2024-01') AND (org <> 'X')) "
                + "GROUP BY org HAVING (sum(amount) > 10.5) ORDER BY total DESC NULLS LAST, org ASC LIMIT 5", text);
        // Reparsing the printed text must give an equal tree, so formatter and parser have to
        // change in step.
        assertEquals(spec, ((Query) parser.createStatement(text)).getQueryBody());
    }

    @Test
    void precedenceAndNegation() {
        assertEquals("(a + (b * c))", parser.createExpression("a + b * c").toString());
        // AND binds tighter than OR, and NOT covers the whole comparison c = 3.
        assertEquals("((a = 1) OR ((b = 2) AND (NOT (c = 3))))",
                parser.createExpression("a = 1 OR b = 2 AND NOT c = 3").toString());
        assertEquals("(NOT (org IN ('A', 'B')))", parser.createExpression("org NOT IN ('A', 'B')").toString());
        // A unary minus after a binary minus stays a separate -5.
        assertEquals("((x - -5) % 2)", parser.createExpression("(x - -5) % 2").toString());
    }

    @Test
    void literalsAndIdentifiersPrintBackAsTheyParse() {
        Expression quoted = parser.createExpression("name = 'O''Brien' AND 金额 > 1 AND \"select\" = TRUE");
        // A doubled quote stays doubled when printed, a non-ASCII name prints bare, a quoted
        // keyword keeps its double quotes and TRUE prints in lower case.
        assertEquals("((name = 'O''Brien') AND (金额 > 1) AND (\"select\" = true))", quoted.toString());
        assertEquals(quoted, parser.createExpression(quoted.toString()));
    }

    @Test
    void unparsableSqlIsRefusedWithItsPosition() {
        SqlEngineException error = assertThrows(SqlEngineException.class,
                () -> parser.createStatement("SELECT org FROM sales WHERE amount = = 1"));
        // The position reads line:column; column 38 is where the second = stands.
        assertTrue(error.getMessage().contains("1:38"), error.getMessage());
        // Text left over after a complete statement is an error, not ignored.
        assertThrows(SqlEngineException.class, () -> parser.createStatement("SELECT org FROM sales extra"));
        // An unterminated string literal is refused as well.
        assertThrows(SqlEngineException.class, () -> parser.createExpression("'open"));
    }
}

/*
 * Rewrites predicates on a physical table's date columns whose other side is a date-period string:
 * comparisons, IN, and NOT wrapping an IN. Each path reads the column's format, strips stray
 * quotes from the literals and parses them with DateParser. It then either keeps the predicate's
 * shape with the cleaned literals, or parses condition text from SqlPeriodConditionGenerator back
 * into a tree. The result is checked with equals against the input, so an unchanged predicate
 * comes back as the same instance and the tree rewriter can reuse its parents.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.ai.chatbi.sqlengine.sql.dateutils.DateParser;
import kd.ai.chatbi.sqlengine.sql.dateutils.ParsedDatePeriod;
import kd.ai.chatbi.sqlengine.sql.dateutils.SqlPeriodConditionGenerator;
import kd.ai.chatbi.sqlengine.sql.function.DateAggLevelFunctions;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.ExpressionTreeRewriter;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;

/**
 * 物理表日期列与日期周期字符串的比较、IN、NOT IN，改写成该列格式下的范围条件，
 * 例如 yyyy-MM-dd 列上的 c = '2024-Q1' 变为 c >= '2024-01-01' AND c <= '2024-03-31'。
 * 周期与列同级且已是列的格式时保留原比较（只去掉多余的引号），所以改写两次结果不变。
 */
public class DateValueToKsqlExpressionRewriter extends ExpressionRewriter<QueryContext> {
    private final QueryContext queryContext;
    private final PhysicalTable physicalTable;

    public DateValueToKsqlExpressionRewriter(QueryContext queryContext, String physicalTableName) {
        this.queryContext = queryContext;
        // The table is looked up once by name. If the lookup gives null, getDateFormat returns
        // null for every expression, so no predicate is rewritten.
        this.physicalTable = queryContext.getDataModel().getPhysicalTable(physicalTableName);
    }

    @Override
    public Expression rewriteComparisonExpression(ComparisonExpression node, QueryContext context,
            ExpressionTreeRewriter<QueryContext> treeRewriter) {
        String dateFormat = getDateFormat(node.getLeft());
        // Only a bare column on the left and a string literal on the right qualify. '2024-Q1' = c
        // or c = 2024 return null, and the tree rewriter descends into the operands instead.
        if (dateFormat == null || !(node.getRight() instanceof StringLiteral)) {
            return null;
        }
        String text = unquote((StringLiteral) node.getRight());
        ParsedDatePeriod period = DateParser.parse(text);
        // Example on a yyyy-MM-dd column: '2024-03-05' has the format's length 10, so if the
        // parser puts it at the column's level the comparison is kept with the unquoted literal.
        // '2024-Q1' has length 7, so it is replaced by the generated range condition.
        Expression result = isInColumnFormat(period, text, dateFormat)
                ? new ComparisonExpression(node.getOperator(), node.getLeft(), new StringLiteral(text))
                : parse(SqlPeriodConditionGenerator.generateSinglePeriodCondition(
                        node.getLeft().toString(), node.getOperator(), period, dateFormat));
        // Returning the original instance when the result is equal keeps identity, so the tree
        // rewriter sees no change and a second pass gives the same tree.
        return result.equals(node) ? node : result;
    }

    @Override
    public Expression rewriteInPredicate(InPredicate node, QueryContext context, ExpressionTreeRewriter<QueryContext> treeRewriter) {
        return rewriteIn(node, null);
    }

    @Override
    public Expression rewriteNotExpression(NotExpression node, QueryContext context, ExpressionTreeRewriter<QueryContext> treeRewriter) {
        // Only a NOT directly around an IN is handled here. Any other NOT returns null, and its
        // operand is then offered to the rule on its own.
        return node.getValue() instanceof InPredicate ? rewriteIn((InPredicate) node.getValue(), node) : null;
    }

    // not 为包住 IN 的 NOT 时按 NOT IN 处理
    private Expression rewriteIn(InPredicate node, NotExpression not) {
        String dateFormat = getDateFormat(node.getValue());
        if (dateFormat == null || !(node.getValueList() instanceof InListExpression)) {
            return null;
        }
        List<Expression> values = ((InListExpression) node.getValueList()).getValues();
        // A single non-string value, such as a number or a column, makes the whole list
        // ineligible. The predicate is left for the tree rewriter to descend into.
        if (!values.stream().allMatch(StringLiteral.class::isInstance)) {
            return null;
        }
        List<String> texts = values.stream().map(value -> unquote((StringLiteral) value)).collect(Collectors.toList());
        List<ParsedDatePeriod> periods = texts.stream().map(DateParser::parse).collect(Collectors.toList());
        Expression result;
        // The IN shape is kept only when every value is already in the column's format. One
        // '2024-Q1' among plain dates sends the whole list through the generator.
        if (IntStream.range(0, texts.size()).allMatch(i -> isInColumnFormat(periods.get(i), texts.get(i), dateFormat))) {
            List<Expression> literals = texts.stream().map(StringLiteral::new).collect(Collectors.toList());
            result = new InPredicate(node.getValue(), new InListExpression(literals));
            // The kept IN is wrapped in a new NOT so the NOT IN meaning survives.
            result = not == null ? result : new NotExpression(result);
        } else {
            String column = node.getValue().toString();
            // For NOT IN the generator builds the negated condition itself, so the parsed result
            // is not wrapped in another NOT.
            result = parse(not == null
                    ? SqlPeriodConditionGenerator.generateInPeriodCondition(column, periods, dateFormat)
                    : SqlPeriodConditionGenerator.generateNotInPeriodCondition(column, periods, dateFormat));
        }
        // The comparison is made against the node this call is replacing: the NOT for NOT IN,
        // otherwise the IN itself.
        Expression original = not == null ? node : not;
        return result.equals(original) ? original : result;
    }

    // 物理表的日期列（DATE 类型或有 date_format）返回其格式，否则 null
    private String getDateFormat(Expression expression) {
        if (physicalTable == null || !(expression instanceof Identifier)) {
            return null;
        }
        PhysicalColumn column = physicalTable.getColumn(((Identifier) expression).getValue());
        return column == null ? null : DateAggLevelFunctions.getDateFormat(column);
    }

    // 周期与列同级，且文本长度与格式一致（即分隔符也相同）
    private static boolean isInColumnFormat(ParsedDatePeriod period, String text, String dateFormat) {
        // With yyyyMMdd, '2024-03-05' fails on length (10 against 8) even at day level, so a value
        // with different separators is converted rather than kept.
        return SqlPeriodConditionGenerator.isSameLevel(period, dateFormat) && text.length() == dateFormat.length();
    }

    // 值可能已带单引号，如 "'2024-Q1'"
    private static String unquote(StringLiteral literal) {
        String value = literal.getValue();
        // For example "'2024-Q1'" becomes 2024-Q1. The length check keeps a value that is one
        // quote character as it is.
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private Expression parse(String condition) {
        // Generated condition text goes through the query context's SQL parser, so it must be
        // valid input for that parser.
        return queryContext.getSqlParser().createExpression(condition);
    }
}

/*
 * Turns a parsed query or expression tree back into SQL text by visiting each node. Each visit
 * method recurses through process for its children and only concatenates their text. A node type
 * without an override reaches visitNode and throws, so no part of a tree is silently dropped.
 * Every compound expression brings its own parentheses, so no precedence rules are needed to keep
 * the tree's grouping.
 */
package kd.ai.chatbi.sqlengine.sql;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.AstVisitor;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.SampledRelation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;
import kd.ai.chatbi.sqlengine.sql.tree.TimeLiteral;

/**
 * 把语法树输出为单行 SQL：运算、比较、逻辑、NOT、IN 节点都加括号，H2 与内存 DataSet 均可读回。
 */
public final class SqlFormatter {

    public enum Dialect {
        DEFAULT
    }

    /**
     * Formatter keeps no fields and every call passes a null context, so one shared instance
     * serves all calls.
     */
    private static final Formatter FORMATTER = new Formatter();

    private SqlFormatter() {
    }

    /**
     * Works on whole queries as well as single expressions. It throws
     * UnsupportedOperationException as soon as any node in the tree has no visit method below.
     */
    public static String formatSql(Node node) {
        return FORMATTER.process(node, null);
    }

    private static class Formatter extends AstVisitor<String, Void> {

        /**
         * Formats the nodes in list order and separates them with a comma and a space. An empty
         * list gives an empty string, which visitGroupBy relies on.
         */
        private String join(List<? extends Node> nodes) {
            return nodes.stream().map(node -> process(node, null)).collect(Collectors.joining(", "));
        }

        @Override
        protected String visitNode(Node node, Void context) {
            throw new UnsupportedOperationException("cannot format " + node.getClass().getSimpleName());
        }

        @Override
        protected String visitIdentifier(Identifier node, Void context) {
            // Delimited identifiers are written in double quotes with inner double quotes doubled:
            // the value a"b becomes "a""b", which the parser's tokenizer reads back as a"b. Plain
            // identifiers are written as they are.
            return node.isDelimited() ? '"' + node.getValue().replace("\"", "\"\"") + '"' : node.getValue();
        }

        @Override
        protected String visitStringLiteral(StringLiteral node, Void context) {
            return quote(node.getValue());
        }

        @Override
        protected String visitLongLiteral(LongLiteral node, Void context) {
            return Long.toString(node.getValue());
        }

        @Override
        protected String visitDecimalLiteral(DecimalLiteral node, Void context) {
            return node.getValue();
        }

        @Override
        protected String visitBooleanLiteral(BooleanLiteral node, Void context) {
            return node.getValue() ? "true" : "false";
        }

        @Override
        protected String visitTimeLiteral(TimeLiteral node, Void context) {
            // Time literals are written as quoted strings, so reading the text back gives a string
            // literal, not a time literal.
            return quote(node.getValue());
        }

        @Override
        protected String visitComparisonExpression(ComparisonExpression node, Void context) {
            // The comparison is always wrapped in parentheses, so nesting survives without
            // precedence rules: a = 1 AND b = 2 comes out as ((a = 1) AND (b = 2)).
            return "(" + process(node.getLeft()) + " " + node.getOperator().getValue() + " "
                    + process(node.getRight()) + ")";
        }

        @Override
        protected String visitLogicalExpression(LogicalExpression node, Void context) {
            // All terms share one operator, which is written between each pair, so a three-term OR
            // prints as (x OR y OR z).
            return "(" + node.getTerms().stream().map(this::process)
                    .collect(Collectors.joining(" " + node.getOperator() + " ")) + ")";
        }

        @Override
        protected String visitArithmeticBinary(ArithmeticBinaryExpression node, Void context) {
            // The parentheses keep the tree's grouping: a - (b - c) prints as (a - (b - c)), so it
            // is not regrouped as (a - b) - c when read back.
            return "(" + process(node.getLeft()) + " " + node.getOperator().getValue() + " "
                    + process(node.getRight()) + ")";
        }

        @Override
        protected String visitNotExpression(NotExpression node, Void context) {
            return "(NOT " + process(node.getValue()) + ")";
        }

        @Override
        protected String visitFunctionCall(FunctionCall node, Void context) {
            // The call itself gets no outer parentheses, and an empty argument list gives name().
            return node.getName() + "(" + join(node.getArguments()) + ")";
        }

        @Override
        protected String visitInPredicate(InPredicate node, Void context) {
            // The value list writes its own parentheses, giving for example (x IN (1, 2)).
            return "(" + process(node.getValue()) + " IN " + process(node.getValueList()) + ")";
        }

        @Override
        protected String visitInListExpression(InListExpression node, Void context) {
            return "(" + join(node.getValues()) + ")";
        }

        @Override
        protected String visitSingleColumn(SingleColumn node, Void context) {
            String expression = process(node.getExpression());
            // The alias goes through visitIdentifier, so a delimited alias stays quoted. AS is
            // always written, even when the source text left it out.
            return node.getAlias().isPresent() ? expression + " AS " + process(node.getAlias().get()) : expression;
        }

        @Override
        protected String visitSortItem(SortItem node, Void context) {
            // ASC is written explicitly for ascending keys. NULLS plus the enum constant is added
            // only when the null ordering is not UNDEFINED.
            String sql = process(node.getSortKey())
                    + (node.getOrdering() == SortItem.Ordering.DESCENDING ? " DESC" : " ASC");
            return node.getNullOrdering() == SortItem.NullOrdering.UNDEFINED ? sql
                    : sql + " NULLS " + node.getNullOrdering();
        }

        @Override
        protected String visitSimpleGroupBy(SimpleGroupBy node, Void context) {
            return join(node.getExpressions());
        }

        // 没有任何分组表达式时返回空串，由查询省略 GROUP BY
        @Override
        protected String visitGroupBy(GroupBy node, Void context) {
            // Empty elements are filtered out before joining, so a SimpleGroupBy with no
            // expressions leaves no stray comma.
            String elements = node.getGroupingElements().stream().map(this::process)
                    .filter(text -> !text.isEmpty()).collect(Collectors.joining(", "));
            return elements.isEmpty() ? "" : "GROUP BY " + (node.isDistinct() ? "DISTINCT " : "") + elements;
        }

        @Override
        protected String visitOrderBy(OrderBy node, Void context) {
            return "ORDER BY " + join(node.getSortItems());
        }

        @Override
        protected String visitLimit(Limit node, Void context) {
            return "LIMIT " + node.getRowCountLong();
        }

        @Override
        protected String visitTable(Table node, Void context) {
            return node.getName().toString();
        }

        @Override
        protected String visitSampledRelation(SampledRelation node, Void context) {
            // Only the underlying relation is written; no sampling clause is produced.
            return process(node.getRelation());
        }

        @Override
        protected String visitSelect(Select node, Void context) {
            return "SELECT " + (node.isDistinct() ? "DISTINCT " : "") + join(node.getSelectItems());
        }

        @Override
        protected String visitQuerySpecification(QuerySpecification node, Void context) {
            // Clauses are appended in SQL order, each only when it is present. A GROUP BY that
            // formats to an empty string is skipped, so no trailing space is added.
            StringBuilder sql = new StringBuilder(process(node.getSelect()));
            node.getFrom().ifPresent(from -> sql.append(" FROM ").append(process(from)));
            node.getWhere().ifPresent(where -> sql.append(" WHERE ").append(process(where)));
            node.getGroupBy().map(this::process).filter(text -> !text.isEmpty())
                    .ifPresent(groupBy -> sql.append(' ').append(groupBy));
            node.getHaving().ifPresent(having -> sql.append(" HAVING ").append(process(having)));
            node.getOrderBy().ifPresent(orderBy -> sql.append(' ').append(process(orderBy)));
            node.getLimit().ifPresent(limit -> sql.append(' ').append(process(limit)));
            return sql.toString();
        }

        @Override
        protected String visitQuery(Query node, Void context) {
            // Only the query body is formatted.
            return process(node.getQueryBody());
        }

        private static String quote(String value) {
            // Single quotes are doubled, so it's becomes 'it''s', matching how the tokenizer
            // unescapes string literals.
            return "'" + value.replace("'", "''") + "'";
        }
    }
}

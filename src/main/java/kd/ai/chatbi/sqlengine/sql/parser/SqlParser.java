/*
 * Converts SQL text into tree nodes in two passes. tokenize first splits the whole input into a
 * token list that always ends with an END token; then a fresh Parser walks that list with a single
 * position cursor. Each grammar level is one method that calls the next tighter level for its
 * operands, so precedence comes from the call chain rather than a table. createStatement takes one
 * query plus an optional semicolon, and createExpression takes a bare expression; both require
 * every token to be consumed. Failures raise SqlEngineException naming the line and column of the
 * offending token.
 */
package kd.ai.chatbi.sqlengine.sql.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;
import kd.ai.chatbi.sqlengine.sql.tree.ArithmeticBinaryExpression;
import kd.ai.chatbi.sqlengine.sql.tree.BooleanLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;
import kd.ai.chatbi.sqlengine.sql.tree.DecimalLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Expression;
import kd.ai.chatbi.sqlengine.sql.tree.FunctionCall;
import kd.ai.chatbi.sqlengine.sql.tree.GroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.GroupingElement;
import kd.ai.chatbi.sqlengine.sql.tree.Identifier;
import kd.ai.chatbi.sqlengine.sql.tree.InListExpression;
import kd.ai.chatbi.sqlengine.sql.tree.InPredicate;
import kd.ai.chatbi.sqlengine.sql.tree.Limit;
import kd.ai.chatbi.sqlengine.sql.tree.LogicalExpression;
import kd.ai.chatbi.sqlengine.sql.tree.LongLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Node;
import kd.ai.chatbi.sqlengine.sql.tree.NotExpression;
import kd.ai.chatbi.sqlengine.sql.tree.OrderBy;
import kd.ai.chatbi.sqlengine.sql.tree.QualifiedName;
import kd.ai.chatbi.sqlengine.sql.tree.Query;
import kd.ai.chatbi.sqlengine.sql.tree.QuerySpecification;
import kd.ai.chatbi.sqlengine.sql.tree.Relation;
import kd.ai.chatbi.sqlengine.sql.tree.Select;
import kd.ai.chatbi.sqlengine.sql.tree.SelectItem;
import kd.ai.chatbi.sqlengine.sql.tree.SimpleGroupBy;
import kd.ai.chatbi.sqlengine.sql.tree.SingleColumn;
import kd.ai.chatbi.sqlengine.sql.tree.SortItem;
import kd.ai.chatbi.sqlengine.sql.tree.Statement;
import kd.ai.chatbi.sqlengine.sql.tree.StringLiteral;
import kd.ai.chatbi.sqlengine.sql.tree.Table;

/**
 * 手写的词法分析 + 递归下降解析器，只支持单表 SELECT 语句与表达式。
 * 优先级从低到高：OR, AND, NOT, 比较 / [NOT] IN, + -, * / %, 负号（并入数字）, 基本项。
 */
public class SqlParser {

    /**
     * Words that may not be used as unquoted identifiers, compared in upper case with Locale.ROOT.
     * This is what stops a clause keyword being read as an alias: in SELECT a FROM t, FROM is
     * reserved, so selectItem does not take it as a's alias. Quoting, as in "from", makes any word
     * usable as a name. FIRST and LAST are absent, so they remain valid column names and act as
     * keywords only after NULLS.
     */
    private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING",
            "ORDER", "LIMIT", "AS", "AND", "OR", "NOT", "IN", "ASC", "DESC", "NULLS", "TRUE", "FALSE");

    public Statement createStatement(String sql) {
        Parser parser = new Parser(sql);
        Statement statement = parser.query();
        // A single trailing semicolon is optional. Anything after it, as in SELECT a FROM t; x,
        // fails at expectEnd with mismatched input 'x'.
        parser.matchSymbol(";");
        parser.expectEnd();
        return statement;
    }

    public Expression createExpression(String text) {
        return createExpression(text, new ParsingOptions());
    }

    public Expression createExpression(String text, ParsingOptions options) {
        Parser parser = new Parser(text);
        Expression expression = parser.expression();
        // Without this check, a b would parse as just a; here it fails on b.
        parser.expectEnd();
        return expression;
    }

    /**
     * WORD covers both keywords and plain names, which RESERVED later tells apart. QUOTED is a
     * double-quoted identifier and STRING a single-quoted literal, and both hold their unescaped
     * text.
     */
    private enum TokenType { WORD, QUOTED, NUMBER, STRING, SYMBOL, END }

    private static final class Token {
        final TokenType type;
        final String text;
        /**
         * line and column are 1-based and point at the token's first character.
         */
        final int line;
        final int column;

        Token(TokenType type, String text, int line, int column) {
            this.type = type;
            this.text = text;
            this.line = line;
            this.column = column;
        }

        /**
         * Only bare words match, case-insensitively, so a quoted "select" is never treated as the
         * keyword.
         */
        boolean isKeyword(String keyword) {
            return type == TokenType.WORD && text.equalsIgnoreCase(keyword);
        }

        boolean isSymbol(String symbol) {
            return type == TokenType.SYMBOL && text.equals(symbol);
        }

        String describe() {
            return type == TokenType.END ? "end of input" : "'" + text + "'";
        }
    }

    private static SqlEngineException error(int line, int column, String message) {
        return new SqlEngineException("line " + line + ":" + column + ": " + message);
    }

    // 词法分析：标识符（Unicode 字母、数字、_）、"带引号标识符"、数字、'字符串'、符号
    private static List<Token> tokenize(String sql) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        // lineStart is the offset where the current line begins, so i - lineStart + 1 gives a
        // 1-based column.
        int line = 1;
        int lineStart = 0;
        int length = sql.length();
        while (true) {
            while (i < length && Character.isWhitespace(sql.charAt(i))) {
                if (sql.charAt(i) == '\n') {
                    line++;
                    lineStart = i + 1;
                }
                i++;
            }
            // Computed after the whitespace is skipped, so it points at the token's first
            // character.
            int column = i - lineStart + 1;
            if (i >= length) {
                // The END token is always appended, so the parser can peek one token past the last
                // real token without checking the index.
                tokens.add(new Token(TokenType.END, "", line, column));
                return tokens;
            }
            char c = sql.charAt(i);
            int start = i;
            // Character.isLetter accepts any Unicode letter, so non-Latin names need no quoting.
            // Digits are allowed only after the first character.
            if (Character.isLetter(c) || c == '_') {
                while (i < length && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(TokenType.WORD, sql.substring(start, i), line, column));
            } else if (Character.isDigit(c)) {
                while (i < length && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                // A number has at most one fraction part and no exponent. 12.5 and 12. are both
                // numbers, while .5 starts with a dot and is rejected as an unexpected character.
                if (i < length && sql.charAt(i) == '.') {
                    i++;
                    while (i < length && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                // A number running straight into a letter is rejected rather than split: 12abc
                // fails as invalid number '12a', the text up to and including the first bad
                // character.
                if (i < length && (Character.isLetter(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    throw error(line, column, "invalid number '" + sql.substring(start, i + 1) + "'");
                }
                tokens.add(new Token(TokenType.NUMBER, sql.substring(start, i), line, column));
            } else if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= length) {
                        throw error(line, column, c == '\'' ? "unterminated string" : "unterminated quoted identifier");
                    }
                    char ch = sql.charAt(i++);
                    // The quote character doubled inside the token stands for one quote: 'it''s'
                    // yields it's, and "a""b" yields a"b.
                    if (ch == c) {
                        if (i < length && sql.charAt(i) == c) {
                            text.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        // Newlines inside a quoted token still advance the line counters, so later
                        // tokens get correct positions.
                        if (ch == '\n') {
                            line++;
                            lineStart = i;
                        }
                        text.append(ch);
                    }
                }
                // An empty quoted identifier is an error, while an empty string literal '' is
                // allowed.
                if (c == '"' && text.length() == 0) {
                    throw error(line, column, "empty quoted identifier");
                }
                tokens.add(new Token(c == '\'' ? TokenType.STRING : TokenType.QUOTED, text.toString(), line, column));
            } else {
                // Two-character operators are tried first, so <= is not split into < and =. At the
                // last character, two is empty and cannot match.
                String two = i + 1 < length ? sql.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    i += 2;
                    tokens.add(new Token(TokenType.SYMBOL, two, line, column));
                } else if ("=<>+-*/%(),;".indexOf(c) >= 0) {
                    i++;
                    tokens.add(new Token(TokenType.SYMBOL, String.valueOf(c), line, column));
                } else {
                    throw error(line, column, "unexpected character '" + c + "'");
                }
            }
        }
    }

    /**
     * Holds the token list and the index of the next unread token. Every parsing method reads and
     * advances this one cursor.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private int position;

        Parser(String sql) {
            this.tokens = tokenize(sql);
        }

        private Token peek() {
            return tokens.get(position);
        }

        /**
         * Never moves past END, so repeated calls at the end keep returning END instead of running
         * off the list.
         */
        private Token next() {
            Token token = tokens.get(position);
            if (token.type != TokenType.END) {
                position++;
            }
            return token;
        }

        private SqlEngineException unexpected(String expected) {
            Token token = peek();
            return error(token.line, token.column, "mismatched input " + token.describe() + ", expecting " + expected);
        }

        /**
         * Consumes the token only when it matches, which lets callers treat keywords and clauses
         * as optional.
         */
        boolean matchKeyword(String keyword) {
            if (peek().isKeyword(keyword)) {
                position++;
                return true;
            }
            return false;
        }

        boolean matchSymbol(String symbol) {
            if (peek().isSymbol(symbol)) {
                position++;
                return true;
            }
            return false;
        }

        private void expectKeyword(String keyword) {
            if (!matchKeyword(keyword)) {
                throw unexpected(keyword);
            }
        }

        private void expectSymbol(String symbol) {
            if (!matchSymbol(symbol)) {
                throw unexpected("'" + symbol + "'");
            }
        }

        void expectEnd() {
            if (peek().type != TokenType.END) {
                throw unexpected("end of input");
            }
        }

        /**
         * Quoted tokens are always identifiers, and bare words are identifiers only when not
         * reserved; && binds tighter than ||.
         */
        private boolean isIdentifier(Token token) {
            return token.type == TokenType.QUOTED
                    || token.type == TokenType.WORD && !RESERVED.contains(token.text.toUpperCase(Locale.ROOT));
        }

        private Identifier identifier() {
            Token token = peek();
            if (!isIdentifier(token)) {
                throw unexpected("identifier");
            }
            position++;
            // The quoted flag is kept, so SqlFormatter can write the identifier back in quotes.
            return new Identifier(token.text, token.type == TokenType.QUOTED);
        }

        /**
         * Clauses must come in the fixed order WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, each at
         * most once. A clause out of place is left unread and fails at expectEnd, so LIMIT 5 WHERE
         * x fails at WHERE. The select list needs at least one item, and * is rejected as not
         * starting an expression.
         */
        Query query() {
            expectKeyword("SELECT");
            List<SelectItem> items = new ArrayList<>();
            do {
                items.add(selectItem());
            } while (matchSymbol(","));
            expectKeyword("FROM");
            // FROM takes exactly one table name. Only its text is kept, so whether it was quoted
            // is lost.
            Optional<Relation> from = Optional.of(new Table(QualifiedName.of(identifier().getValue())));
            Optional<Expression> where = matchKeyword("WHERE") ? Optional.of(expression()) : Optional.empty();
            Optional<GroupBy> groupBy = Optional.empty();
            if (matchKeyword("GROUP")) {
                expectKeyword("BY");
                // All GROUP BY expressions go into a single SimpleGroupBy, and the group by is
                // never DISTINCT.
                List<GroupingElement> elements = List.of(new SimpleGroupBy(expressionList()));
                groupBy = Optional.of(new GroupBy(false, elements));
            }
            Optional<Expression> having = matchKeyword("HAVING") ? Optional.of(expression()) : Optional.empty();
            Optional<OrderBy> orderBy = Optional.empty();
            if (matchKeyword("ORDER")) {
                expectKeyword("BY");
                List<SortItem> sortItems = new ArrayList<>();
                do {
                    sortItems.add(sortItem());
                } while (matchSymbol(","));
                orderBy = Optional.of(new OrderBy(sortItems));
            }
            Optional<Node> limit = Optional.empty();
            if (matchKeyword("LIMIT")) {
                // Only a plain integer token is accepted. LIMIT 2.5 fails, and so does LIMIT -1,
                // because - is a separate symbol token.
                if (peek().type != TokenType.NUMBER || peek().text.contains(".")) {
                    throw unexpected("integer");
                }
                // number returns a LongLiteral for text without a dot, which the check above
                // ensures. A value beyond the long range fails as integer out of range.
                limit = Optional.of(new Limit((LongLiteral) number(next(), "")));
            }
            return new Query(new QuerySpecification(new Select(false, items), from, where, groupBy, having, orderBy,
                    Optional.empty(), limit));
        }

        private SingleColumn selectItem() {
            Expression expression = expression();
            // An alias may follow with or without AS, so SELECT a b FROM t names column a as b.
            // After AS an identifier is required, so SELECT a AS FROM t fails.
            if (matchKeyword("AS") || isIdentifier(peek())) {
                return new SingleColumn(expression, identifier());
            }
            return new SingleColumn(expression);
        }

        /**
         * ASC is optional and is the default. NULLS must be followed by FIRST or LAST, which are
         * matched as keywords only here.
         */
        private SortItem sortItem() {
            Expression key = expression();
            SortItem.Ordering ordering = SortItem.Ordering.ASCENDING;
            if (matchKeyword("DESC")) {
                ordering = SortItem.Ordering.DESCENDING;
            } else {
                matchKeyword("ASC");
            }
            SortItem.NullOrdering nullOrdering = SortItem.NullOrdering.UNDEFINED;
            if (matchKeyword("NULLS")) {
                if (matchKeyword("FIRST")) {
                    nullOrdering = SortItem.NullOrdering.FIRST;
                } else if (matchKeyword("LAST")) {
                    nullOrdering = SortItem.NullOrdering.LAST;
                } else {
                    throw unexpected("FIRST or LAST");
                }
            }
            return new SortItem(key, ordering, nullOrdering);
        }

        /**
         * At least one expression is required, so IN () fails with expecting expression.
         */
        private List<Expression> expressionList() {
            List<Expression> expressions = new ArrayList<>();
            do {
                expressions.add(expression());
            } while (matchSymbol(","));
            return expressions;
        }

        Expression expression() {
            return logical("OR");
        }

        // OR / AND：同级的多个子项合成一个 LogicalExpression
        private Expression logical(String keyword) {
            // The OR level parses AND-level terms, and the AND level parses NOT-level terms. So a
            // = 1 OR b = 2 AND c = 3 gives OR[a = 1, AND[b = 2, c = 3]], and a OR b OR c is one
            // node with three terms. A single term is returned unwrapped.
            boolean or = keyword.equals("OR");
            List<Expression> terms = new ArrayList<>();
            do {
                terms.add(or ? logical("AND") : not());
            } while (matchKeyword(keyword));
            return terms.size() == 1 ? terms.get(0)
                    : new LogicalExpression(or ? LogicalExpression.Operator.OR : LogicalExpression.Operator.AND, terms);
        }

        /**
         * NOT applies to a whole predicate and may repeat. NOT a = 1 means NOT (a = 1), and NOT
         * NOT x nests two NotExpression nodes.
         */
        private Expression not() {
            return matchKeyword("NOT") ? new NotExpression(not()) : predicate();
        }

        /**
         * At most one comparison is parsed per predicate, so in a < b < c the second < is left
         * unread and fails later. NOT here is valid only before IN: a NOT IN (1, 2) becomes a
         * NotExpression around the InPredicate, and a NOT b fails expecting IN.
         */
        private Expression predicate() {
            Expression left = additive();
            Token token = peek();
            ComparisonExpression.Operator operator = comparisonOperator(token);
            if (operator != null) {
                position++;
                // The right side is also parsed at the additive level, so a + 1 = b * 2 compares
                // two arithmetic expressions.
                return new ComparisonExpression(operator, left, additive());
            }
            boolean negated = matchKeyword("NOT");
            if (negated && !peek().isKeyword("IN")) {
                throw unexpected("IN");
            }
            if (matchKeyword("IN")) {
                expectSymbol("(");
                List<Expression> values = expressionList();
                expectSymbol(")");
                Expression in = new InPredicate(left, new InListExpression(values));
                return negated ? new NotExpression(in) : in;
            }
            return left;
        }

        /**
         * Returns null for anything that is not a comparison symbol, which tells predicate to try
         * IN instead. != and <> both map to NOT_EQUAL.
         */
        private ComparisonExpression.Operator comparisonOperator(Token token) {
            if (token.type != TokenType.SYMBOL) {
                return null;
            }
            switch (token.text) {
                case "=":
                    return ComparisonExpression.Operator.EQUAL;
                case "<>":
                case "!=":
                    return ComparisonExpression.Operator.NOT_EQUAL;
                case "<":
                    return ComparisonExpression.Operator.LESS_THAN;
                case "<=":
                    return ComparisonExpression.Operator.LESS_THAN_OR_EQUAL;
                case ">":
                    return ComparisonExpression.Operator.GREATER_THAN;
                case ">=":
                    return ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL;
                default:
                    return null;
            }
        }

        /**
         * Loops instead of recursing, so operators are left-associative: a - b - c parses as (a -
         * b) - c.
         */
        private Expression additive() {
            Expression left = multiplicative();
            while (true) {
                if (matchSymbol("+")) {
                    left = new ArithmeticBinaryExpression(ArithmeticBinaryExpression.Operator.ADD, left, multiplicative());
                } else if (matchSymbol("-")) {
                    left = new ArithmeticBinaryExpression(ArithmeticBinaryExpression.Operator.SUBTRACT, left,
                            multiplicative());
                } else {
                    return left;
                }
            }
        }

        /**
         * Operands come from unary, so * / % bind tighter than + and -: a + b * c parses as a + (b
         * * c).
         */
        private Expression multiplicative() {
            Expression left = unary();
            while (true) {
                ArithmeticBinaryExpression.Operator operator;
                if (matchSymbol("*")) {
                    operator = ArithmeticBinaryExpression.Operator.MULTIPLY;
                } else if (matchSymbol("/")) {
                    operator = ArithmeticBinaryExpression.Operator.DIVIDE;
                } else if (matchSymbol("%")) {
                    operator = ArithmeticBinaryExpression.Operator.MODULUS;
                } else {
                    return left;
                }
                left = new ArithmeticBinaryExpression(operator, left, unary());
            }
        }

        // 负号只能出现在数字前，直接并入数字常量
        private Expression unary() {
            // A minus reached here is always a sign, because binary minus has already been
            // consumed by additive. 1 - 2 is a subtraction and a - -1 subtracts the literal -1,
            // while -a and -(1) fail expecting number.
            if (matchSymbol("-")) {
                if (peek().type != TokenType.NUMBER) {
                    throw unexpected("number");
                }
                return number(next(), "-");
            }
            return primary();
        }

        /**
         * A dot selects DecimalLiteral, with the text kept as written. Otherwise the sign is
         * prefixed before LongLiteral sees the text, as in -5. A NumberFormatException is reported
         * as integer out of range at the number's position.
         */
        private Expression number(Token token, String sign) {
            if (token.text.contains(".")) {
                return new DecimalLiteral(sign + token.text);
            }
            try {
                return new LongLiteral(sign + token.text);
            } catch (NumberFormatException e) {
                throw error(token.line, token.column, "integer out of range: " + sign + token.text);
            }
        }

        /**
         * Tried in this order: number, string literal, parenthesised expression, TRUE or FALSE,
         * then identifier or function call.
         */
        private Expression primary() {
            Token token = peek();
            switch (token.type) {
                case NUMBER:
                    return number(next(), "");
                case STRING:
                    next();
                    return new StringLiteral(token.text);
                case SYMBOL:
                    if (matchSymbol("(")) {
                        // Parentheses create no node of their own; the grouping survives only in
                        // the shape of the returned subtree.
                        Expression expression = expression();
                        expectSymbol(")");
                        return expression;
                    }
                    break;
                case WORD:
                    if (matchKeyword("TRUE") || matchKeyword("FALSE")) {
                        // The literal is built from the token text as written, whichever of TRUE
                        // or FALSE matched.
                        return new BooleanLiteral(token.text);
                    }
                    break;
                default:
                    break;
            }
            // Any remaining reserved word or symbol, such as ) or FROM, cannot start an
            // expression.
            if (!isIdentifier(token)) {
                throw unexpected("expression");
            }
            Identifier identifier = identifier();
            // An identifier directly followed by ( is a function call, and f() gives an empty
            // argument list. Only the name's text is kept, so quoting of the name is lost.
            if (matchSymbol("(")) {
                List<Expression> arguments = peek().isSymbol(")") ? List.of() : expressionList();
                expectSymbol(")");
                return new FunctionCall(QualifiedName.of(identifier.getValue()), arguments);
            }
            // Otherwise the identifier is a bare column reference.
            return identifier;
        }
    }
}

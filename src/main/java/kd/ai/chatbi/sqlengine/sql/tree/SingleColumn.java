/*
 * Immutable select column that pairs an expression with an optional alias. The convenience
 * constructors build an unaliased column, a bare-name column or an aliased one, and all end in the
 * Optional constructor, which null-checks both parts. getAliasOrExpression gives the name the
 * column is exposed under, and rewriteExpression replaces the expression while keeping that output
 * name.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;
import java.util.Optional;

import kd.ai.chatbi.sqlengine.sql.SqlFormatter;

/**
 * select 列：expression [AS alias]。
 */
public class SingleColumn extends SelectItem {
    private final Expression expression;
    private final Optional<Identifier> alias;

    public SingleColumn(Expression expression) {
        this(expression, Optional.empty());
    }

    public SingleColumn(String name) {
        // new SingleColumn("amount") is a plain, undelimited Identifier with no alias.
        this(new Identifier(name));
    }

    public SingleColumn(Expression expression, Identifier alias) {
        this(expression, Optional.of(alias));
    }

    public SingleColumn(Expression expression, Optional<Identifier> alias) {
        this.expression = Objects.requireNonNull(expression, "expression is null");
        // alias must be Optional.empty(), not null, when there is no alias.
        this.alias = Objects.requireNonNull(alias, "alias is null");
    }

    public Expression getExpression() {
        return expression;
    }

    public Optional<Identifier> getAlias() {
        return alias;
    }

    /**
     * 有别名时返回别名，否则返回表达式。
     */
    public Expression getAliasOrExpression() {
        return alias.isPresent() ? alias.get() : expression;
    }

    public <C> SingleColumn rewriteExpression(ExpressionRewriter<C> rewriter) {
        Expression rewritten = ExpressionTreeRewriter.rewriteWith(rewriter, expression);
        // If the rewriter returned the same instance, this column is reused. Otherwise a bare,
        // unaliased identifier column keeps its old name as the alias: rewriting amount into some
        // expression E yields E AS amount, so the result column name does not change.
        return rewritten == expression ? this : new SingleColumn(rewritten,
                alias.isEmpty() && expression instanceof Identifier name ? Optional.of(name) : alias);
    }

    public String toSql() {
        return SqlFormatter.formatSql(this);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSingleColumn(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleColumn && expression.equals(((SingleColumn) o).expression)
                && alias.equals(((SingleColumn) o).alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression, alias);
    }
}

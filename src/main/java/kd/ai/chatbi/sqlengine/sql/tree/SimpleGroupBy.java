/*
 * Immutable grouping element listing plain GROUP BY expressions, with a helper that rewrites each
 * expression into a new element.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 普通分组：GROUP BY e1, e2 ...
 */
public class SimpleGroupBy extends GroupingElement {
    private final List<Expression> expressions;

    public SimpleGroupBy(List<Expression> expressions) {
        this.expressions = List.copyOf(expressions);
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * Always builds a new SimpleGroupBy, even when no expression changed, unlike SingleColumn and
     * SortItem, which return this when unchanged. The rewriter is applied once per expression, and
     * result order follows list order.
     */
    public <C> SimpleGroupBy rewriteExpression(ExpressionRewriter<C> rewriter) {
        return new SimpleGroupBy(expressions.stream()
                .map(expression -> ExpressionTreeRewriter.rewriteWith(rewriter, expression))
                .collect(Collectors.toList()));
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSimpleGroupBy(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleGroupBy && expressions.equals(((SimpleGroupBy) o).expressions);
    }

    @Override
    public int hashCode() {
        return expressions.hashCode();
    }
}

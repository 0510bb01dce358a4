/*
 * Immutable ORDER BY entry: a sort key with a direction and a null placement, all three required.
 * rewriteExpression swaps the key and keeps both settings, and toSql renders this item alone
 * through SqlFormatter.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

import kd.ai.chatbi.sqlengine.sql.SqlFormatter;

/**
 * 排序项：sortKey ASC|DESC [NULLS FIRST|LAST]。
 */
public class SortItem extends Node {

    public enum Ordering {
        ASCENDING, DESCENDING
    }

    public enum NullOrdering {
        FIRST, LAST, UNDEFINED
    }

    private final Expression sortKey;
    private final Ordering ordering;
    private final NullOrdering nullOrdering;

    public SortItem(Expression sortKey, Ordering ordering, NullOrdering nullOrdering) {
        this.sortKey = Objects.requireNonNull(sortKey, "sortKey is null");
        this.ordering = Objects.requireNonNull(ordering, "ordering is null");
        this.nullOrdering = Objects.requireNonNull(nullOrdering, "nullOrdering is null");
    }

    public Expression getSortKey() {
        return sortKey;
    }

    public Ordering getOrdering() {
        return ordering;
    }

    public NullOrdering getNullOrdering() {
        return nullOrdering;
    }

    public <C> SortItem rewriteExpression(ExpressionRewriter<C> rewriter) {
        Expression rewritten = ExpressionTreeRewriter.rewriteWith(rewriter, sortKey);
        // The check is identity, not equals: when the rewriter hands back the same key instance,
        // this item is reused, so callers can detect "no change" by comparing references.
        return rewritten == sortKey ? this : new SortItem(rewritten, ordering, nullOrdering);
    }

    public String toSql() {
        return SqlFormatter.formatSql(this);
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSortItem(this, context);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SortItem)) {
            return false;
        }
        SortItem other = (SortItem) o;
        // The enums compare by reference, so two items with the same key and direction but null
        // placements FIRST and UNDEFINED are not equal.
        return sortKey.equals(other.sortKey) && ordering == other.ordering && nullOrdering == other.nullOrdering;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sortKey, ordering, nullOrdering);
    }
}

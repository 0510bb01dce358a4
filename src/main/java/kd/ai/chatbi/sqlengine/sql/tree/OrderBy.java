/*
 * Immutable ORDER BY clause node: an ordered, unmodifiable list of SortItems whose order is the
 * sort priority, compared by value.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;

/**
 * ORDER BY 子句。
 */
public class OrderBy extends Node {
    private final List<SortItem> sortItems;

    public OrderBy(List<SortItem> sortItems) {
        // Copied on entry; a null list or a null item throws NullPointerException.
        this.sortItems = List.copyOf(sortItems);
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitOrderBy(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderBy && sortItems.equals(((OrderBy) o).sortItems);
    }

    @Override
    public int hashCode() {
        return sortItems.hashCode();
    }
}

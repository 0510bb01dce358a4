/*
 * Immutable GROUP BY clause node holding a DISTINCT flag and an unmodifiable list of grouping
 * elements. Visitors reach it through visitGroupBy, and equality and hash cover both fields.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;
import java.util.Objects;

/**
 * GROUP BY 子句。
 */
public class GroupBy extends Node {
    private final boolean distinct;
    private final List<GroupingElement> groupingElements;

    public GroupBy(boolean distinct, List<GroupingElement> groupingElements) {
        this.distinct = distinct;
        // Copied so the node stays immutable. A null list or null element throws
        // NullPointerException, while an empty list is accepted as is.
        this.groupingElements = List.copyOf(groupingElements);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<GroupingElement> getGroupingElements() {
        return groupingElements;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitGroupBy(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupBy && distinct == ((GroupBy) o).distinct
                && groupingElements.equals(((GroupBy) o).groupingElements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(distinct, groupingElements);
    }
}

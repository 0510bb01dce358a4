/*
 * Immutable SELECT list node: a DISTINCT flag and an ordered, unmodifiable list of select items,
 * which equality and hash compare together.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;
import java.util.Objects;

/**
 * SELECT 列表。
 */
public class Select extends Node {
    private final boolean distinct;
    private final List<SelectItem> selectItems;

    public Select(boolean distinct, List<SelectItem> selectItems) {
        this.distinct = distinct;
        // List.copyOf snapshots the caller's list and throws on null items. Item order is kept,
        // and it is the output column order.
        this.selectItems = List.copyOf(selectItems);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<SelectItem> getSelectItems() {
        return selectItems;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSelect(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Select && distinct == ((Select) o).distinct
                && selectItems.equals(((Select) o).selectItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(distinct, selectItems);
    }
}

/*
 * Immutable single SELECT body: one required Select plus optional FROM, WHERE, GROUP BY, HAVING,
 * ORDER BY, offset and limit parts, each held as an Optional. Only select is null-checked. The
 * remaining arguments must be Optional.empty() rather than null, because equals and hashCode call
 * methods on every one of them. Equality compares all eight parts, offset included.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;
import java.util.Optional;

/**
 * 单个查询体：SELECT ... FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ...
 * offset 总为空（不支持 OFFSET）。
 */
public class QuerySpecification extends Node {
    private final Select select;
    private final Optional<Relation> from;
    private final Optional<Expression> where;
    private final Optional<GroupBy> groupBy;
    private final Optional<Expression> having;
    private final Optional<OrderBy> orderBy;
    /**
     * offset and limit are typed as Node rather than a clause class, so limit holds whatever Node
     * the builder supplies, such as Limit. offset has no getter and is read only by equals and
     * hashCode.
     */
    private final Optional<Node> offset;
    private final Optional<Node> limit;

    public QuerySpecification(Select select, Optional<Relation> from, Optional<Expression> where,
                              Optional<GroupBy> groupBy, Optional<Expression> having, Optional<OrderBy> orderBy,
                              Optional<Node> offset, Optional<Node> limit) {
        this.select = Objects.requireNonNull(select, "select is null");
        // Stored without a null check, so a null here surfaces later as a NullPointerException in
        // equals or hashCode instead of at construction.
        this.from = from;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.offset = offset;
        this.limit = limit;
    }

    public Select getSelect() {
        return select;
    }

    public Optional<Relation> getFrom() {
        return from;
    }

    public Optional<Expression> getWhere() {
        return where;
    }

    public Optional<GroupBy> getGroupBy() {
        return groupBy;
    }

    public Optional<Expression> getHaving() {
        return having;
    }

    public Optional<OrderBy> getOrderBy() {
        return orderBy;
    }

    public Optional<Node> getLimit() {
        return limit;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitQuerySpecification(this, context);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QuerySpecification)) {
            return false;
        }
        QuerySpecification other = (QuerySpecification) o;
        // Optional.equals compares presence and then content, so an empty where never equals a
        // present one.
        return select.equals(other.select) && from.equals(other.from) && where.equals(other.where)
                && groupBy.equals(other.groupBy) && having.equals(other.having) && orderBy.equals(other.orderBy)
                && offset.equals(other.offset) && limit.equals(other.limit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(select, from, where, groupBy, having, orderBy, offset, limit);
    }
}

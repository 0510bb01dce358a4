/*
 * Immutable statement node wrapping exactly one non-null QuerySpecification. Visitors enter at
 * visitQuery and descend through getQueryBody. Equality and hash delegate to the body, so two
 * queries are equal exactly when their bodies are.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 查询语句，其查询体总是 QuerySpecification。
 */
public class Query extends Statement {
    private final QuerySpecification queryBody;

    public Query(QuerySpecification queryBody) {
        this.queryBody = Objects.requireNonNull(queryBody, "queryBody is null");
    }

    public QuerySpecification getQueryBody() {
        return queryBody;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitQuery(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Query && queryBody.equals(((Query) o).queryBody);
    }

    @Override
    public int hashCode() {
        return queryBody.hashCode();
    }
}

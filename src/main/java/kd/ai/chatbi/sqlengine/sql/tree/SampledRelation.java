/*
 * Immutable relation node that wraps one required inner Relation, exposed through getRelation.
 * Equality delegates to that inner relation.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Objects;

/**
 * 包装另一关系的采样关系；解析器不产生它，QueryStruct 读取时会拆开取内部关系。
 */
public class SampledRelation extends Relation {
    private final Relation relation;

    public SampledRelation(Relation relation) {
        this.relation = Objects.requireNonNull(relation, "relation is null");
    }

    public Relation getRelation() {
        return relation;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitSampledRelation(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SampledRelation && relation.equals(((SampledRelation) o).relation);
    }

    @Override
    public int hashCode() {
        // The extra *31+7 step keeps a sampled relation from hashing the same as the relation it
        // wraps.
        return relation.hashCode() * 31 + 7;
    }
}

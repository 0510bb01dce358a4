/*
 * Immutable n-ary AND/OR node. Both constructors funnel into the list constructor, which drops
 * null terms and freezes the rest, so callers can combine an optional condition without checking
 * it first.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * AND / OR 表达式，含两个或多个子项。null 子项被忽略（无 WHERE 时调用方会传入 null）。
 */
public class LogicalExpression extends Expression {

    public enum Operator {
        AND, OR
    }

    private final Operator operator;
    private final List<Expression> terms;

    public LogicalExpression(Operator operator, List<Expression> terms) {
        this.operator = Objects.requireNonNull(operator, "operator is null");
        // Nulls are filtered before collecting, so (AND, null, x) yields terms [x], and with both
        // operands null the terms list is empty. A null list itself throws.
        this.terms = terms.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
    }

    public LogicalExpression(Operator operator, Expression left, Expression right) {
        // Arrays.asList is used because, unlike List.of, it accepts the null operands that the
        // filter above removes.
        this(operator, Arrays.asList(left, right));
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Expression> getTerms() {
        return terms;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitLogicalExpression(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogicalExpression && operator == ((LogicalExpression) o).operator
                && terms.equals(((LogicalExpression) o).terms);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, terms);
    }
}

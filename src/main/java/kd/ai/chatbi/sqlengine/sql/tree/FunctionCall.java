/*
 * Immutable AST node for a function call: a QualifiedName plus an ordered argument list. Visitors
 * reach it through visitFunctionCall, and it compares by value, so two calls with the same name
 * and arguments are equal.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.List;
import java.util.Objects;

/**
 * 函数调用：name(arg, ...)。函数名是 QualifiedName，不作为 Identifier 访问。
 */
public class FunctionCall extends Expression {
    private final QualifiedName name;
    private final List<Expression> arguments;

    public FunctionCall(QualifiedName name, List<Expression> arguments) {
        this.name = Objects.requireNonNull(name, "name is null");
        // List.copyOf takes an unmodifiable snapshot and throws on a null list or a null argument,
        // so later changes to the caller's list never reach this node.
        this.arguments = List.copyOf(arguments);
    }

    public QualifiedName getName() {
        return name;
    }

    public List<Expression> getArguments() {
        return arguments;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitFunctionCall(this, context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FunctionCall && name.equals(((FunctionCall) o).name)
                && arguments.equals(((FunctionCall) o).arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, arguments);
    }
}

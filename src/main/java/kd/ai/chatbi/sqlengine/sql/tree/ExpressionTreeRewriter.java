/*
 * Drives an ExpressionRewriter over an expression tree from the top down. Each node is first
 * offered to the rule through AskRewriter. Only when the rule returns null does Rebuild rewrite
 * the children and build a new node. Change is tracked by reference identity, not equals, so an
 * untouched subtree comes back as the same instance and its parents are reused too. A node the
 * rule replaces is not walked again, and the rule receives this rewriter so it can recurse itself.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 按 ExpressionRewriter 的规则改写表达式树。先问规则，规则返回 null 时改写子节点并重建；
 * 子节点都未变时返回原实例。
 */
public class ExpressionTreeRewriter<C> {
    /**
     * The static rewriteWith methods create a fresh tree rewriter for each call, so these fields
     * never carry over between rewrites.
     */
    private final ExpressionRewriter<C> rewriter;
    /**
     * Inner classes, so both visitors can reach the rule and this instance's rewrite and
     * rewriteAll.
     */
    private final AstVisitor<Expression, C> askRewriter = new AskRewriter();
    private final AstVisitor<Expression, C> rebuild = new Rebuild();

    private ExpressionTreeRewriter(ExpressionRewriter<C> rewriter) {
        this.rewriter = rewriter;
    }

    public static <C, T extends Expression> T rewriteWith(ExpressionRewriter<C> rewriter, T node) {
        // Uses a null context. Rules that read their context, such as ones typed on QueryContext,
        // need the three-argument form.
        return new ExpressionTreeRewriter<>(rewriter).rewrite(node, null);
    }

    public static <C, T extends Expression> T rewriteWith(ExpressionRewriter<C> rewriter, T node, C context) {
        return new ExpressionTreeRewriter<>(rewriter).rewrite(node, context);
    }

    @SuppressWarnings("unchecked")
    public <T extends Expression> T rewrite(T node, C context) {
        if (node == null) {
            return null;
        }
        Expression result = node.accept(askRewriter, context);
        // The cast is unchecked. When a rule may swap a node for another kind, e.g. a comparison
        // for AND terms, use T as Expression, or the caller's assignment throws
        // ClassCastException.
        return result != null ? (T) result : defaultRewrite(node, context);
    }

    /**
     * 只改写子节点（不问规则当前节点）。
     */
    @SuppressWarnings("unchecked")
    public <T extends Expression> T defaultRewrite(T node, C context) {
        // Skips the rule for this node only, while children still go through rewrite and are
        // offered to the rule. A rule calls this on its own node to rewrite children without
        // asking itself again; calling rewrite on the same node from inside the rule would recurse
        // without end.
        return node == null ? null : (T) node.accept(rebuild, context);
    }

    private List<Expression> rewriteAll(List<Expression> nodes, C context) {
        List<Expression> result = new ArrayList<>(nodes.size());
        boolean changed = false;
        for (Expression node : nodes) {
            Expression rewritten = rewrite(node, context);
            // Identity, not equals: a child counts as changed only when a different instance came
            // back.
            changed |= rewritten != node;
            result.add(rewritten);
        }
        // Returning the input list itself when nothing changed lets callers test terms ==
        // node.getTerms() to reuse the parent. Example: [a, b] with b rewritten gives the new list
        // [a, b'].
        return changed ? result : nodes;
    }

    // 把节点交给规则对应的 rewriteX
    private class AskRewriter extends AstVisitor<Expression, C> {
        @Override
        protected Expression visitIdentifier(Identifier node, C context) {
            return rewriter.rewriteIdentifier(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitStringLiteral(StringLiteral node, C context) {
            return rewriter.rewriteStringLiteral(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitLongLiteral(LongLiteral node, C context) {
            return rewriter.rewriteLongLiteral(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitDecimalLiteral(DecimalLiteral node, C context) {
            return rewriter.rewriteDecimalLiteral(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitBooleanLiteral(BooleanLiteral node, C context) {
            return rewriter.rewriteBooleanLiteral(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitTimeLiteral(TimeLiteral node, C context) {
            return rewriter.rewriteTimeLiteral(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitComparisonExpression(ComparisonExpression node, C context) {
            return rewriter.rewriteComparisonExpression(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitLogicalExpression(LogicalExpression node, C context) {
            return rewriter.rewriteLogicalExpression(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitArithmeticBinary(ArithmeticBinaryExpression node, C context) {
            return rewriter.rewriteArithmeticBinary(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitNotExpression(NotExpression node, C context) {
            return rewriter.rewriteNotExpression(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitFunctionCall(FunctionCall node, C context) {
            return rewriter.rewriteFunctionCall(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitInPredicate(InPredicate node, C context) {
            return rewriter.rewriteInPredicate(node, context, ExpressionTreeRewriter.this);
        }

        @Override
        protected Expression visitInListExpression(InListExpression node, C context) {
            return rewriter.rewriteInListExpression(node, context, ExpressionTreeRewriter.this);
        }
    }

    // 改写子节点并在有变化时重建；叶子节点原样返回
    private class Rebuild extends AstVisitor<Expression, C> {
        /**
         * Identifiers and literals have no children, so they are returned as they are; the rule
         * was already offered them through AskRewriter.
         */
        @Override
        protected Expression visitExpression(Expression node, C context) {
            return node;
        }

        @Override
        protected Expression visitComparisonExpression(ComparisonExpression node, C context) {
            // Children go through rewrite rather than defaultRewrite, so the rule is offered every
            // descendant.
            Expression left = rewrite(node.getLeft(), context);
            Expression right = rewrite(node.getRight(), context);
            // Both sides are checked by reference. If either changed, a new comparison is built
            // with the original operator.
            return left == node.getLeft() && right == node.getRight() ? node
                    : new ComparisonExpression(node.getOperator(), left, right);
        }

        @Override
        protected Expression visitLogicalExpression(LogicalExpression node, C context) {
            List<Expression> terms = rewriteAll(node.getTerms(), context);
            return terms == node.getTerms() ? node : new LogicalExpression(node.getOperator(), terms);
        }

        @Override
        protected Expression visitArithmeticBinary(ArithmeticBinaryExpression node, C context) {
            Expression left = rewrite(node.getLeft(), context);
            Expression right = rewrite(node.getRight(), context);
            return left == node.getLeft() && right == node.getRight() ? node
                    : new ArithmeticBinaryExpression(node.getOperator(), left, right);
        }

        @Override
        protected Expression visitNotExpression(NotExpression node, C context) {
            Expression value = rewrite(node.getValue(), context);
            return value == node.getValue() ? node : new NotExpression(value);
        }

        @Override
        protected Expression visitFunctionCall(FunctionCall node, C context) {
            List<Expression> arguments = rewriteAll(node.getArguments(), context);
            // The name is carried over unchanged; only the arguments are rewritten.
            return arguments == node.getArguments() ? node : new FunctionCall(node.getName(), arguments);
        }

        @Override
        protected Expression visitInPredicate(InPredicate node, C context) {
            Expression value = rewrite(node.getValue(), context);
            // The value list goes through rewrite, so the rule's rewriteInListExpression sees the
            // list before its values are rewritten one by one.
            Expression valueList = rewrite(node.getValueList(), context);
            return value == node.getValue() && valueList == node.getValueList() ? node
                    : new InPredicate(value, valueList);
        }

        @Override
        protected Expression visitInListExpression(InListExpression node, C context) {
            List<Expression> values = rewriteAll(node.getValues(), context);
            return values == node.getValues() ? node : new InListExpression(values);
        }
    }
}

/*
 * Walks expressions depth-first, left to right. Subclasses override the leaf visits they need, for
 * example visitIdentifier to collect columns, and inherit the descent through comparisons, logic,
 * arithmetic, NOT, calls and IN lists.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 遍历表达式树（及排序项的排序键）的访问者，默认逐层下探子节点并返回 null；process(null) 返回 null。
 * 函数名不是子节点，不会作为 Identifier 被访问。
 */
public class DefaultExpressionTraversalVisitor<R, C> extends AstVisitor<R, C> {

    @Override
    protected R visitComparisonExpression(ComparisonExpression node, C context) {
        // Child results are discarded and null is returned, so anything gathered must be kept in
        // the subclass's own fields or in the context.
        process(node.getLeft(), context);
        process(node.getRight(), context);
        return null;
    }

    @Override
    protected R visitLogicalExpression(LogicalExpression node, C context) {
        for (Expression term : node.getTerms()) {
            process(term, context);
        }
        return null;
    }

    @Override
    protected R visitArithmeticBinary(ArithmeticBinaryExpression node, C context) {
        process(node.getLeft(), context);
        process(node.getRight(), context);
        return null;
    }

    @Override
    protected R visitNotExpression(NotExpression node, C context) {
        // Unlike the other composites, NOT returns its operand's result, so a value computed for
        // the operand passes up through the NOT.
        return process(node.getValue(), context);
    }

    @Override
    protected R visitFunctionCall(FunctionCall node, C context) {
        for (Expression argument : node.getArguments()) {
            process(argument, context);
        }
        return null;
    }

    @Override
    protected R visitInPredicate(InPredicate node, C context) {
        process(node.getValue(), context);
        // The value list is visited as an expression, so an InListExpression comes back through
        // visitInListExpression and its values are visited there.
        process(node.getValueList(), context);
        return null;
    }

    @Override
    protected R visitInListExpression(InListExpression node, C context) {
        for (Expression value : node.getValues()) {
            process(value, context);
        }
        return null;
    }

    @Override
    protected R visitSortItem(SortItem node, C context) {
        return process(node.getSortKey(), context);
    }
}

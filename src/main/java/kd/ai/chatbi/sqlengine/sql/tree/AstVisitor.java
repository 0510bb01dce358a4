/*
 * Base double-dispatch visitor: a node's accept calls the matching visitX. Each visitX here falls
 * back along a chain: expression kinds go to visitExpression, and clause and query nodes go
 * straight to visitNode, which returns null. Subclasses override only the kinds they handle, and
 * any other kind yields null. ExpressionTreeRewriter relies on that null to mean that no rule
 * applied. The context C is passed unchanged through every call.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 语法树访问者：每种节点一个 visitX，默认落到 visitExpression / visitNode（返回 null）。
 */
public abstract class AstVisitor<R, C> {

    public R process(Node node) {
        // Passes a null context, so visitors that read their context must be called with the
        // two-argument form.
        return process(node, null);
    }

    public R process(Node node, C context) {
        // A null node gives null without any visit, so callers can pass absent children straight
        // in.
        return node == null ? null : node.accept(this, context);
    }

    protected R visitNode(Node node, C context) {
        return null;
    }

    /**
     * Every expression kind routes here before visitNode, so overriding this one method covers all
     * expression types not handled more specifically. ExpressionTreeRewriter's Rebuild does this
     * to return leaves as they are.
     */
    protected R visitExpression(Expression node, C context) {
        return visitNode(node, context);
    }

    protected R visitIdentifier(Identifier node, C context) {
        return visitExpression(node, context);
    }

    protected R visitStringLiteral(StringLiteral node, C context) {
        return visitExpression(node, context);
    }

    protected R visitLongLiteral(LongLiteral node, C context) {
        return visitExpression(node, context);
    }

    protected R visitDecimalLiteral(DecimalLiteral node, C context) {
        return visitExpression(node, context);
    }

    protected R visitBooleanLiteral(BooleanLiteral node, C context) {
        return visitExpression(node, context);
    }

    protected R visitTimeLiteral(TimeLiteral node, C context) {
        return visitExpression(node, context);
    }

    protected R visitComparisonExpression(ComparisonExpression node, C context) {
        return visitExpression(node, context);
    }

    protected R visitLogicalExpression(LogicalExpression node, C context) {
        return visitExpression(node, context);
    }

    protected R visitArithmeticBinary(ArithmeticBinaryExpression node, C context) {
        return visitExpression(node, context);
    }

    protected R visitNotExpression(NotExpression node, C context) {
        return visitExpression(node, context);
    }

    protected R visitFunctionCall(FunctionCall node, C context) {
        return visitExpression(node, context);
    }

    protected R visitInPredicate(InPredicate node, C context) {
        return visitExpression(node, context);
    }

    protected R visitInListExpression(InListExpression node, C context) {
        return visitExpression(node, context);
    }

    /**
     * SingleColumn and the nodes below are not expressions, so they skip visitExpression and go
     * straight to visitNode.
     */
    protected R visitSingleColumn(SingleColumn node, C context) {
        return visitNode(node, context);
    }

    protected R visitSortItem(SortItem node, C context) {
        return visitNode(node, context);
    }

    protected R visitSimpleGroupBy(SimpleGroupBy node, C context) {
        return visitNode(node, context);
    }

    protected R visitGroupBy(GroupBy node, C context) {
        return visitNode(node, context);
    }

    protected R visitOrderBy(OrderBy node, C context) {
        return visitNode(node, context);
    }

    protected R visitLimit(Limit node, C context) {
        return visitNode(node, context);
    }

    protected R visitTable(Table node, C context) {
        return visitNode(node, context);
    }

    protected R visitSampledRelation(SampledRelation node, C context) {
        return visitNode(node, context);
    }

    protected R visitSelect(Select node, C context) {
        return visitNode(node, context);
    }

    protected R visitQuerySpecification(QuerySpecification node, C context) {
        return visitNode(node, context);
    }

    protected R visitQuery(Query node, C context) {
        return visitNode(node, context);
    }
}

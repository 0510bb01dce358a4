/*
 * Rule object for ExpressionTreeRewriter with one hook per expression kind. Inside a hook, a rule
 * may call treeRewriter.rewrite or defaultRewrite on children to recurse itself. Every hook here
 * funnels to rewriteExpression, so overriding only that method gives one rule for all kinds.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 表达式改写规则。rewriteX 返回非 null 即以之替换该节点；返回 null 表示改写其子节点后重建。
 * 每个 rewriteX 默认交给 rewriteExpression，后者返回 null。
 */
public class ExpressionRewriter<C> {

    /**
     * Null means no replacement: the tree rewriter rebuilds the node from its rewritten children.
     * A rule that always returns null therefore walks the whole tree and returns the same
     * instances.
     */
    protected Expression rewriteExpression(Expression node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return null;
    }

    public Expression rewriteIdentifier(Identifier node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteStringLiteral(StringLiteral node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteLongLiteral(LongLiteral node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteDecimalLiteral(DecimalLiteral node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteBooleanLiteral(BooleanLiteral node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteTimeLiteral(TimeLiteral node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteComparisonExpression(ComparisonExpression node, C context,
                                                  ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteLogicalExpression(LogicalExpression node, C context,
                                               ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteArithmeticBinary(ArithmeticBinaryExpression node, C context,
                                              ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteNotExpression(NotExpression node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    /**
     * The call's name is not an Identifier child and never reaches rewriteIdentifier, so a rule
     * that needs the name must read it here.
     */
    public Expression rewriteFunctionCall(FunctionCall node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    /**
     * An IN predicate is offered before its value list. A rule that replaces the whole predicate
     * here means rewriteInListExpression is never called for that list.
     */
    public Expression rewriteInPredicate(InPredicate node, C context, ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }

    public Expression rewriteInListExpression(InListExpression node, C context,
                                              ExpressionTreeRewriter<C> treeRewriter) {
        return rewriteExpression(node, context, treeRewriter);
    }
}

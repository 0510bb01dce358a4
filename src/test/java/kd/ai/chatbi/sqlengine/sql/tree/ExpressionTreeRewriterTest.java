/*
 * Checks the generic expression rewriter and traversal visitor: a rewriter that replaces sum(x) by
 * x is applied to nested expressions, a tree it leaves unchanged must come back as the same
 * instance, null passes through, and traversal reports column identifiers in order but not
 * function names.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.sqlengine.sql.parser.SqlParser;

class ExpressionTreeRewriterTest {
    private final SqlParser parser = new SqlParser();

    // 与 SIMPLE 路径相同的规则：sum(x) 换成 x，其它节点原样
    private final ExpressionRewriter<Void> trimSum = new ExpressionRewriter<>() {
        @Override
        public Expression rewriteFunctionCall(FunctionCall node, Void context, ExpressionTreeRewriter<Void> treeRewriter) {
            // Any other node is returned as is, which is what lets an untouched tree come back as
            // the same instance; sum is assumed to have an argument.
            return node.getName().toString().equalsIgnoreCase("sum") ? node.getArguments().get(0) : node;
        }
    };

    @Test
    void rewritesNestedNodesAndKeepsUnchangedTreesAsTheSameInstance() {
        assertEquals(parser.createExpression("(a / (b + 1)) > 2"),
                ExpressionTreeRewriter.rewriteWith(trimSum, parser.createExpression("sum(a) / (sum(b) + 1) > 2")));
        Expression untouched = parser.createExpression("(a / b) > 2 AND org IN ('A', 'B')");
        assertSame(untouched, ExpressionTreeRewriter.rewriteWith(trimSum, untouched));
        assertNull(ExpressionTreeRewriter.rewriteWith(trimSum, null));
    }

    @Test
    void traversalFindsColumnsButNotFunctionNames() {
        List<String> names = new ArrayList<>();
        new DefaultExpressionTraversalVisitor<Void, Void>() {
            @Override
            protected Void visitIdentifier(Identifier node, Void context) {
                names.add(node.getValue());
                return null;
            }
        }.process(parser.createExpression("sum(amount) > 1 AND NOT org IN (region) OR year(biz_date) = 2024"));
        // Identifiers come left to right, including those inside function arguments and IN lists,
        // while the function names sum and year are skipped.
        assertEquals(List.of("amount", "org", "region", "biz_date"), names);
    }
}

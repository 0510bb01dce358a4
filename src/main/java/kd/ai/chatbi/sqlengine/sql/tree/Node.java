/*
 * Root of every AST node: each subclass implements accept by calling its own visit method, and
 * toString renders the node through SqlFormatter.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import kd.ai.chatbi.sqlengine.sql.SqlFormatter;

/**
 * 语法树节点的基类。节点不可变，toString() 即格式化后的 SQL。
 */
public abstract class Node {

    public abstract <R, C> R accept(AstVisitor<R, C> visitor, C context);

    @Override
    public String toString() {
        return SqlFormatter.formatSql(this);
    }
}

package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 表达式节点的基类。
 */
public abstract class Expression extends Node {
}

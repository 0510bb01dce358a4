package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * 语句节点的基类。
 */
public abstract class Statement extends Node {
}

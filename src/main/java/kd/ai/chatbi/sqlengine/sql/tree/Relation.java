package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * FROM 子句中关系的基类。
 */
public abstract class Relation extends Node {
}

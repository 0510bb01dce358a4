package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * GROUP BY 分组元素的基类。
 */
public abstract class GroupingElement extends Node {
}

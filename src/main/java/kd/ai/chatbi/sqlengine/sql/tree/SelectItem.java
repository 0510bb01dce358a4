package kd.ai.chatbi.sqlengine.sql.tree;

/**
 * select 列表项的基类。
 */
public abstract class SelectItem extends Node {
}

package kd.ai.chatbi.sqlengine.sql.metadata;

/**
 * 类型管理器；类型由 TypeResolver 按名称解析
 */
public class TypeManager {
}

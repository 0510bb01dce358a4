package kd.ai.chatbi.sqlengine.sql.metadata;

/**
 * 函数管理器；目前没有注册任何函数
 */
public class FunctionManager {
}

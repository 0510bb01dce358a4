/*
 * Wraps the FunctionManager passed to its constructor and always returns that same instance.
 */
package kd.ai.chatbi.sqlengine.sql.metadata;

/**
 * 基于 FunctionManager 的函数解析
 */
public class FunctionResolution {
    private final FunctionManager functionManager;

    public FunctionResolution(FunctionManager functionManager) {
        this.functionManager = functionManager;
    }

    public FunctionManager getFunctionManager() {
        return functionManager;
    }
}

/*
 * Defines the single shared UNKNOWN type object; the private constructor leaves INSTANCE as its
 * only instance, and toString returns "UNKNOWN".
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * UnknownType 类用于表示未知或无法确定的数据类型。
 */
public class UnknownType implements Type {
    public static final UnknownType INSTANCE = new UnknownType();

    private UnknownType() {
    }

    @Override
    public String getName() {
        return "UNKNOWN";
    }

    @Override
    public String toString() {
        return getName();
    }
}

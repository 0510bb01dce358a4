/*
 * Defines the single shared LONG type object; the private constructor leaves INSTANCE as its only
 * instance, and toString returns "LONG".
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * LongType 类代表 SQL 中的长整型数据类型。
 */
public class LongType implements Type {
    public static final LongType INSTANCE = new LongType();

    private LongType() {
    }

    @Override
    public String getName() {
        return "LONG";
    }

    @Override
    public String toString() {
        return getName();
    }
}

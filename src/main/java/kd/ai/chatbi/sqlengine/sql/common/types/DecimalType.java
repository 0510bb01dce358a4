/*
 * Defines the single shared DECIMAL type object; the private constructor leaves INSTANCE as its
 * only instance, and toString returns "DECIMAL".
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * DecimalType 类代表 SQL 中的十进制数数据类型。
 */
public class DecimalType implements Type {
    public static final DecimalType INSTANCE = new DecimalType();

    private DecimalType() {
    }

    @Override
    public String getName() {
        return "DECIMAL";
    }

    @Override
    public String toString() {
        return getName();
    }
}

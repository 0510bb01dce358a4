/*
 * Defines the single shared DATE type object; the private constructor leaves INSTANCE as its only
 * instance, and toString returns "DATE".
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * DateType 类代表 SQL 中的日期数据类型。
 */
public class DateType implements Type {
    public static final DateType INSTANCE = new DateType();

    private DateType() {
    }

    @Override
    public String getName() {
        return "DATE";
    }

    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Singleton type whose name and string form are both STRING, so printing it and calling getName
 * give the same text.
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * StringType 类代表 SQL 中的字符串数据类型。
 */
public class StringType implements Type {
    /**
     * The only instance; the private constructor prevents creating others.
     */
    public static final StringType INSTANCE = new StringType();

    private StringType() {
    }

    @Override
    public String getName() {
        return "STRING";
    }

    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Singleton type whose name and string form are both INTEGER, so printing it and calling getName
 * give the same text.
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

/**
 * IntegerType 类代表 SQL 中的整型数据类型。
 */
public class IntegerType implements Type {
    /**
     * The only instance; the private constructor prevents creating others.
     */
    public static final IntegerType INSTANCE = new IntegerType();

    private IntegerType() {
    }

    @Override
    public String getName() {
        return "INTEGER";
    }

    @Override
    public String toString() {
        return getName();
    }
}

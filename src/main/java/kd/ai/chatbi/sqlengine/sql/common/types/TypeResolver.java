/*
 * Maps a type name, in any letter case, to one of the shared type singletons registered in a
 * static table, and rejects blank or unregistered names.
 */
package kd.ai.chatbi.sqlengine.sql.common.types;

import java.util.HashMap;
import java.util.Map;

/**
 * TypeResolver 类用于将字符串类型的名称解析为内部的 Type 对象。
 */
public class TypeResolver {

    /**
     * Filled once in the static block and only read afterwards; its keys are upper case, which
     * getType relies on.
     */
    private static final Map<String, Type> TYPE_MAP = new HashMap<>();

    static {
        // 注册已知的数据类型
        TYPE_MAP.put("STRING", StringType.INSTANCE);
        TYPE_MAP.put("INTEGER", IntegerType.INSTANCE);
        TYPE_MAP.put("LONG", LongType.INSTANCE);
        TYPE_MAP.put("DECIMAL", DecimalType.INSTANCE);
        TYPE_MAP.put("DATE", DateType.INSTANCE);
    }

    /**
     * 根据类型名称获取对应的 Type 对象。
     *
     * @param typeName 数据类型的名称字符串
     * @return 对应的 Type 对象
     * @throws IllegalArgumentException 如果类型名称为空或未知
     */
    public static Type getType(String typeName) {
        // A name made only of spaces is rejected here, but the lookup uses the untrimmed name, so
        // " DATE" is reported as unknown.
        if (typeName == null || typeName.trim().isEmpty()) {
            throw new IllegalArgumentException("Type name cannot be null or empty.");
        }
        // Upper-casing lets "date" and "Date" both resolve to DateType.INSTANCE.
        Type type = TYPE_MAP.get(typeName.toUpperCase());
        if (type == null) {
            throw new IllegalArgumentException("Unknown data type: " + typeName);
        }
        return type;
    }
}

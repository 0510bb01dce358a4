/*
 * Lists the aggregation kinds a column can carry, including none and a date-specific one.
 */
package kd.ai.chatbi.sqlengine.datamodel;

public enum AggregateType {
    SUM,
    MAX,
    MIN,
    COUNT,
    /**
     * 均值
     */
    AVG,
    // 无聚合
    NO,

    // 对应日期的相关聚合函数
    LASTDATE,
}

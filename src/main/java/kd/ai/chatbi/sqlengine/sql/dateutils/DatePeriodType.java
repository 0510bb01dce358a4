/*
 * Names the five granularities a parsed date period can have.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

/**
 * DatePeriodType 枚举定义了日期周期的类型。
 */
public enum DatePeriodType {
    YEAR, HALF, QUARTER, MONTH, DAY
}

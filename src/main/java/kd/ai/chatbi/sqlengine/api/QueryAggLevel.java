package kd.ai.chatbi.sqlengine.api;

/**
 * Date granularity of a query. QueryContext.Builder defaults to DAY.
 */
public enum QueryAggLevel {

    /**
     * 按天
     */
    DAY,
    /**
     * 月度
     */
    MONTH,
    /**
     * 季度
     */
    QUARTER,
    /**
     * 年度
     */
    YEAR,
    /**
     * 半年
     */
    HALF_YEAR,
    /**
     * 不按照日期聚集，查询明细等
     */
    NONE,
}

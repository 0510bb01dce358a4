/*
 * Builds SQL WHERE text that compares a date column against quoted literals in the column's own
 * layout. Each period's first and last dates are formatted in that layout, and conditions are
 * plain comparisons against those bounds. These order correctly as strings because every layout is
 * zero-padded and runs from year down to day. Single comparisons, IN lists and NOT IN lists are
 * supported, and isSameLevel reports whether a period has the column's granularity. Format names
 * match in any case, and an unknown one raises IllegalArgumentException.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;

/**
 * SqlPeriodConditionGenerator 类负责根据解析后的日期周期和条件操作符，
 * 生成相应的 SQL WHERE 子句部分。
 */
public class SqlPeriodConditionGenerator {

    // 年格式：YYYY
    private static final DateTimeFormatter YEAR_FORMATTER = DateTimeFormatter.ofPattern("yyyy");
    // 月格式（带分隔符）：YYYY-MM
    private static final DateTimeFormatter MONTH_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");
    // 日格式（带分隔符）：YYYY-MM-DD
    private static final DateTimeFormatter DAY_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // 月格式（不带分隔符）：YYYYMM
    private static final DateTimeFormatter MONTH_NO_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("yyyyMM");
    // 日格式（不带分隔符）：YYYYMMDD
    private static final DateTimeFormatter DAY_NO_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * 根据物理列的日期格式，返回相应的日期格式化字符串。
     *
     * @param date               要格式化的日期
     * @param physicalColumnFormat 物理列的日期格式（例如 "yyyy-mm-dd", "yyyymm", "yyyy"）
     * @return 格式化后的日期字符串
     */
    private static String getFormattedDateString(LocalDate date, String physicalColumnFormat) {
        // Lower-casing lets "YYYYMM" or "Date" match; a column coarser than the period drops
        // detail, so the day 2024-03-15 on a yyyymm column becomes "202403".
        switch (physicalColumnFormat.toLowerCase()) {
            case "yyyy":
                return date.format(YEAR_FORMATTER);
            case "yyyy-mm":
                return date.format(MONTH_SEPARATOR_FORMATTER);
            case "yyyy-mm-dd":
            case "date": // 也匹配 "Date" 作为日格式
                return date.format(DAY_SEPARATOR_FORMATTER);
            case "yyyymm":
                return date.format(MONTH_NO_SEPARATOR_FORMATTER);
            case "yyyymmdd":
                return date.format(DAY_NO_SEPARATOR_FORMATTER);
            default:
                throw new IllegalArgumentException("Unsupported physical column date format: " + physicalColumnFormat);
        }
    }

    /**
     * 获取物理列的日期格式对应的 DateTimeFormatter。
     *
     * @param physicalColumnFormat 物理列的日期格式（例如 "yyyy-mm-dd", "yyyymm", "yyyy"）
     * @return 对应的 DateTimeFormatter
     */
    private static DateTimeFormatter getFormatter(String physicalColumnFormat) {
        // Returns the shared static formatters themselves, so isSameLevel can compare the result
        // by reference.
        switch (physicalColumnFormat.toLowerCase()) {
            case "yyyy":
                return YEAR_FORMATTER;
            case "yyyy-mm":
                return MONTH_SEPARATOR_FORMATTER;
            case "yyyymm":
                return MONTH_NO_SEPARATOR_FORMATTER;
            case "yyyy-mm-dd":
            case "date": // 也匹配 "Date" 作为日格式
                return DAY_SEPARATOR_FORMATTER;
            case "yyyymmdd":
                return DAY_NO_SEPARATOR_FORMATTER;
            default:
                throw new IllegalArgumentException("Unsupported physical column date format: " + physicalColumnFormat);
        }
    }

    /**
     * 判断解析后的日期周期和物理列的格式是否为同一级别。
     *
     * @param period              解析后的日期周期
     * @param physicalColumnFormat 物理列的日期格式
     * @return 如果是同一级别返回 true，否则返回 false
     */
    public static boolean isSameLevel(ParsedDatePeriod period, String physicalColumnFormat) {
        // Called before the switch, so an unsupported column format throws even for HALF or
        // QUARTER periods.
        DateTimeFormatter formatter = getFormatter(physicalColumnFormat);
        switch (period.getType()) {
            case YEAR:
                return formatter == YEAR_FORMATTER;
            case MONTH:
                return (formatter == MONTH_SEPARATOR_FORMATTER || formatter == MONTH_NO_SEPARATOR_FORMATTER);
            case DAY:
                return (formatter == DAY_SEPARATOR_FORMATTER || formatter == DAY_NO_SEPARATOR_FORMATTER);
            // 半年和季度没有对应的物理列格式
            default:
                return false;
        }
    }

    /**
     * 生成表示此周期的SQL WHERE子句片段（用于字符串比较）。
     *
     * @param dateField           日期字段名
     * @param operator            比较操作符 (EQUAL, NOT_EQUAL, GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL, GREATER_THAN, LESS_THAN)
     * @param period              解析后的日期周期
     * @param physicalColumnFormat 物理列的日期格式
     * @return 生成的 SQL 条件字符串
     */
    public static String generateSinglePeriodCondition(String dateField, ComparisonExpression.Operator operator, ParsedDatePeriod period, String physicalColumnFormat) {
        // Both bounds are formatted before the operator is examined, even when only one is used,
        // so a bad column format fails for every operator.
        String startDateStr = getFormattedDateString(period.getStartDate(), physicalColumnFormat);
        String endDateStr = getFormattedDateString(period.getEndDate(), physicalColumnFormat);

        switch (operator) {
            case EQUAL:
                // Equality to a period means lying within its inclusive bounds: 2024-Q2 on a
                // yyyymm column yields "f >= '202404' AND f <= '202406'", with no parentheses.
                return String.format("%s %s '%s' AND %s %s '%s'", dateField, ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL.getValue(), startDateStr, dateField, ComparisonExpression.Operator.LESS_THAN_OR_EQUAL.getValue(), endDateStr);
            case NOT_EQUAL:
                // Inequality is the complement (before the start or after the end), wrapped in
                // parentheses so the OR binds only these two tests.
                return String.format("(%s %s '%s' OR %s %s '%s')", dateField, ComparisonExpression.Operator.LESS_THAN.getValue(), startDateStr, dateField, ComparisonExpression.Operator.GREATER_THAN.getValue(), endDateStr);
            case GREATER_THAN_OR_EQUAL:
                // At or after the period means from its first value on.
                return String.format("%s %s '%s'", dateField, operator.getValue(), startDateStr);
            case LESS_THAN_OR_EQUAL:
                // At or before the period reaches through its last value.
                return String.format("%s %s '%s'", dateField, operator.getValue(), endDateStr);
            case GREATER_THAN:
                // Strictly after the period compares against its end, so 2024-Q2 on yyyymm gives
                // "f > '202406'".
                return String.format("%s %s '%s'", dateField, operator.getValue(), endDateStr);
            case LESS_THAN:
                // Strictly before the period compares against its start.
                return String.format("%s %s '%s'", dateField, operator.getValue(), startDateStr);
            case IS_DISTINCT_FROM:
                // IS DISTINCT FROM 不适用于日期范围比较
                throw new IllegalArgumentException("IS_DISTINCT_FROM operator is not supported for date period conditions.");
            default:
                throw new IllegalArgumentException("Unsupported operator for single period condition: " + operator.getValue());
        }
    }

    /**
     * 生成 IN 操作符的 SQL 条件子句。
     *
     * @param dateField           日期字段名
     * @param periods             解析后的日期周期列表
     * @param physicalColumnFormat 物理列的日期格式
     * @return 生成的 SQL 条件字符串
     */
    public static String generateInPeriodCondition(String dateField, List<ParsedDatePeriod> periods, String physicalColumnFormat) {
        // A null or empty list yields an empty string rather than a condition, leaving the caller
        // to omit the clause.
        if (periods == null || periods.isEmpty()) {
            return "";
        }
        // One inclusive range per period, OR-joined inside outer parentheses so the chain stays
        // together beside other conditions. Two months on yyyyMM give
        // ((f >= '202401' AND f <= '202401') OR (f >= '202402' AND f <= '202402')).
        String conditions = periods.stream()
                .map(period -> {
                    // Each period, whatever its granularity, becomes an inclusive range in the
                    // column's layout.
                    String startDateStr = getFormattedDateString(period.getStartDate(), physicalColumnFormat);
                    String endDateStr = getFormattedDateString(period.getEndDate(), physicalColumnFormat);
                    return String.format("(%s %s '%s' AND %s %s '%s')",
                            dateField, ComparisonExpression.Operator.GREATER_THAN_OR_EQUAL.getValue(), startDateStr,
                            dateField, ComparisonExpression.Operator.LESS_THAN_OR_EQUAL.getValue(), endDateStr);
                })
                .collect(Collectors.joining(" OR ", "(", ")"));
        return conditions.isEmpty() ? "" : conditions;
    }

    /**
     * 生成 NOT IN 操作符的 SQL 条件子句。
     *
     * @param dateField           日期字段名
     * @param periods             解析后的日期周期列表
     * @param physicalColumnFormat 物理列的日期格式
     * @return 生成的 SQL 条件字符串
     */
    public static String generateNotInPeriodCondition(String dateField, List<ParsedDatePeriod> periods, String physicalColumnFormat) {
        // Same empty-list rule as for IN.
        if (periods == null || periods.isEmpty()) {
            return "";
        }
        String conditions = periods.stream()
                .map(period -> {
                    String startDateStr = getFormattedDateString(period.getStartDate(), physicalColumnFormat);
                    String endDateStr = getFormattedDateString(period.getEndDate(), physicalColumnFormat);
                    // Each period becomes its own excluded range, (f < start OR f > end), and the
                    // ranges are ANDed with no outer parentheses: two months on yyyyMM give (f <
                    // '202401' OR f > '202401') AND (f < '202402' OR f > '202402').
                    return String.format("(%s %s '%s' OR %s %s '%s')",
                            dateField, ComparisonExpression.Operator.LESS_THAN.getValue(), startDateStr,
                            dateField, ComparisonExpression.Operator.GREATER_THAN.getValue(), endDateStr);
                })
                .collect(Collectors.joining(" AND "));
        return conditions.isEmpty() ? "" : conditions;
    }
}

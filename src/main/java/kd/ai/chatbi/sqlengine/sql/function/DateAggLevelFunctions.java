/*
 * Builds SQL text that rolls a date column up to a coarser period or extracts one part of it,
 * treating the column as a string. Positions come from where mm and dd sit in the lowercased
 * format and are shifted by one for the 1-based SUBSTRING. The year is always taken as the first
 * four characters.
 */
package kd.ai.chatbi.sqlengine.sql.function;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;

/**
 * 日期函数的 SQL 文本：按聚合级别上卷日期列，以及 year/quarter/month/day 取日期部分，
 * 只用 SUBSTRING、CONCAT、FLOOR。格式名不区分大小写。
 */
public class DateAggLevelFunctions {

    /**
     * DATE 类型的列按 yyyy-MM-dd 字符串处理，其余取列的 date_format。
     */
    public static String createDateAggLevelFunctionExpression(QueryAggLevel level, PhysicalColumn physicalColumn, String columnName) {
        return createDateAggLevelFunctionExpressionForStringType(level, getDateFormat(physicalColumn), columnName);
    }

    /**
     * 上卷后的值：MONTH 为 yyyy-MM / yyyyMM，QUARTER 为 yyyy-Qn，HALF_YEAR 为 yyyy-Hn，YEAR 为 yyyy；
     * 列本身已不细于该级别、或级别为 DAY/NONE 时就是列本身。
     */
    public static String createDateAggLevelFunctionExpressionForStringType(QueryAggLevel level, String dateFormat, String columnName) {
        // dateFormat must be non-null. getDateFormat returns null for non-date columns, and
        // toLowerCase would then throw.
        String format = dateFormat.toLowerCase();
        int month = format.indexOf("mm");
        switch (level) {
            case MONTH:
                // With yyyy-MM-dd, month is 5, so the result is SUBSTRING(col, 1, 7), for example
                // 2024-03; with yyyyMMdd it is SUBSTRING(col, 1, 6). A format without dd is
                // returned unchanged.
                return format.contains("dd") ? substring(columnName, 1, month + 2) : columnName;
            case QUARTER:
                // For 2024-11-05 the month digits 11 give FLOOR((11 + 2) / 3) = 4, so the value
                // reads 2024-Q4. A format with no month is returned unchanged.
                return month < 0 ? columnName : concatPeriod(columnName, "Q", quarter(columnName, month));
            case HALF_YEAR:
                return month < 0 ? columnName
                        : concatPeriod(columnName, "H", "FLOOR((" + substring(columnName, month + 1, 2) + " + 5) / 6)");
            case YEAR:
                return month < 0 ? columnName : substring(columnName, 1, 4);
            default:
                return columnName;
        }
    }

    /**
     * year/quarter/month/day/dayofmonth(列) 在该格式下的表达式；格式里没有这一部分时返回 null。
     */
    public static String createDatePartExpression(String functionName, String dateFormat, String columnName) {
        String format = dateFormat.toLowerCase();
        int month = format.indexOf("mm");
        int day = format.indexOf("dd");
        // year ignores the format and always takes the first four characters. A format lacking the
        // requested part, or an unknown function name, gives null.
        switch (functionName.toLowerCase()) {
            case "year":
                return substring(columnName, 1, 4);
            case "quarter":
                return month < 0 ? null : quarter(columnName, month);
            case "month":
                return month < 0 ? null : substring(columnName, month + 1, 2);
            case "day":
            case "dayofmonth":
                return day < 0 ? null : substring(columnName, day + 1, 2);
            default:
                return null;
        }
    }

    /**
     * 列的日期格式：DATE 类型为 yyyy-MM-dd，否则为 date_format；不是日期列时为 null。
     */
    public static String getDateFormat(PhysicalColumn physicalColumn) {
        if ("DATE".equalsIgnoreCase(physicalColumn.getType())) {
            return "yyyy-MM-dd";
        }
        String dateFormat = physicalColumn.getDateFormat();
        return dateFormat == null || dateFormat.isBlank() ? null : dateFormat;
    }

    // 月份两位数字参与算术时按数字处理：季度 = FLOOR((月 + 2) / 3)
    private static String quarter(String columnName, int month) {
        return "FLOOR((" + substring(columnName, month + 1, 2) + " + 2) / 3)";
    }

    private static String concatPeriod(String columnName, String label, String number) {
        return "CONCAT(" + substring(columnName, 1, 4) + ", '-" + label + "', " + number + ")";
    }

    private static String substring(String columnName, int start, int length) {
        return "SUBSTRING(" + columnName + ", " + start + ", " + length + ")";
    }
}

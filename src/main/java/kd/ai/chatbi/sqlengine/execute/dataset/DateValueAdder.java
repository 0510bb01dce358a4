/*
 * Shifts a single date value forward by one period, chosen by a function name that contains yoy,
 * mom, qoq or hoh, and keeps the value's form. A java.util.Date (or subclass) comes back as a
 * java.util.Date at local midnight, and a string comes back in the same pattern it arrived in. The
 * public modifyDateValue dispatches to one private adder per period. Each adder tells string
 * patterns apart by length and marker characters, parses them with java.time or by splitting, and
 * formats the result back. Unknown value types, shapes and function names raise
 * IllegalArgumentException.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateValueAdder {

    /**
     * 根据指定的函数名称计算和修改日期值。
     *
     * @param value 要修改的日期值。
     * @param type 函数名称 (例如 "yoy", "mom", "qoq", "hoh")。
     * @return 计算并修改后的日期值。
     * @throws IllegalArgumentException 如果传入的日期值不符合任何一个支持的模式，或者函数名称不支持。
     */
    public static Object modifyDateValue(Object value, String type) {
        // Null values are returned before type is read, so a null type string only fails for
        // non-null values.
        if (value == null) {
            return null; // 如果值为空，返回null
        }
        // Matching is by substring and is tested in this order, so a name such as mom_yoy is
        // treated as year-over-year.
        if(type.contains("yoy")) {
            return addYearForValue(value);
        }
        if(type.contains("mom")) {
            return addMonthForValue(value);
        }
        if(type.contains("qoq")) {
            return addQuarterForValue(value);
        }
        if(type.contains("hoh")) {
            return addHalfOfYearForValue(value);
        }
        throw new IllegalArgumentException("Unsupported function: " + type);
    }

    /**
     * 增加月份，直接处理输入值类型。
     *
     * @param value 要修改的日期值，可以是java.util.Date或java.lang.String。
     * @return 增加了一个月后的日期值。
     * @throws IllegalArgumentException 如果日期字符串格式不支持或值类型不正确。
     */
    private static Object addMonthForValue(Object value) {
        if (value instanceof Date) {
            // Rewrapping in a plain Date first matters for java.sql.Date, whose toInstant throws;
            // the instant is then read in the system default zone and only the calendar date is
            // kept.
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            // plusMonths clamps to the last valid day of the target month, e.g. 2024-01-31 becomes
            // 2024-02-29.
            LocalDate newDate = localDate.plusMonths(1);
            // The time of day is lost: the result is midnight of the new date in the system
            // default zone.
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            // String shapes are told apart by length, with a dash check on the dashed ones; e.g.
            // 2024-03 has length 7 and becomes 2024-04, and 202412 has length 6 and becomes
            // 202501.
            if (dateStr.length() == 10 && dateStr.contains("-")) { // yyyy-MM-dd
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate date = LocalDate.parse(dateStr, formatter);
                LocalDate newDate = date.plusMonths(1);
                return newDate.format(formatter);
            } else if (dateStr.length() == 7 && dateStr.contains("-")) { // yyyy-MM
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.plusMonths(1);
                return newYearMonth.format(formatter);
            } else if (dateStr.length() == 6) { //yyyyMM
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.plusMonths(1);
                return newYearMonth.format(formatter);
            } else if (dateStr.length() == 8) { // yyyyMMdd
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                LocalDate date = LocalDate.parse(dateStr, formatter);
                LocalDate newDate = date.plusMonths(1);
                return newDate.format(formatter);
            } else {
                throw new IllegalArgumentException("Unsupported date string format for adding month: " + dateStr);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    /**
     * 增加年份，直接处理输入值类型。
     *
     * @param value 要修改的日期值，可以是java.util.Date或java.lang.String。
     * @return 增加了一年后的日期值。
     * @throws IllegalArgumentException 如果日期字符串格式不支持或值类型不正确。
     */
    private static Object addYearForValue(Object value) {
        if (value instanceof Date) {
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            // plusYears also clamps, so 2024-02-29 becomes 2025-02-28.
            LocalDate newDate = localDate.plusYears(1);
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            if (dateStr.length() == 10 && dateStr.contains("-")) { // yyyy-MM-dd
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate date = LocalDate.parse(dateStr, formatter);
                LocalDate newDate = date.plusYears(1);
                return newDate.format(formatter);
            } else if (dateStr.length() == 7 && dateStr.contains("-") && !dateStr.contains("Q") && !dateStr.contains("H")) { // yyyy-MM
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.plusYears(1);
                return newYearMonth.format(formatter);
            } else if (dateStr.length() == 6) { // yyyyMM
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.plusYears(1);
                return newYearMonth.format(formatter);
            } else if (dateStr.length() == 8) { // yyyyMMdd
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                LocalDate date = LocalDate.parse(dateStr, formatter);
                LocalDate newDate = date.plusYears(1);
                return newDate.format(formatter);
            } else if (dateStr.length() == 7 && dateStr.contains("-Q")) { // yyyy-Qn，处理季度
                try {
                    // Splitting on the marker gives the year and the period number, e.g. 2023-Q4
                    // splits into 2023 and 4.
                    String[] parts = dateStr.split("-Q");
                    int year = Integer.parseInt(parts[0]);
                    int quarter = Integer.parseInt(parts[1]);
                    // Only the year moves and the quarter number is copied as is, so 2023-Q4
                    // becomes 2024-Q4.
                    return (year + 1) + "-Q" + quarter;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid quarter format in string: " + dateStr, e);
                }
            } else if (dateStr.length() == 7 && dateStr.contains("-H")) { // yyyy-Hn，处理半年
                try {
                    String[] parts = dateStr.split("-H");
                    int year = Integer.parseInt(parts[0]);
                    int halfYear = Integer.parseInt(parts[1]);
                    // As with quarters, only the year moves: 2023-H2 becomes 2024-H2.
                    return (year + 1) + "-H" + halfYear;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid half-year format in string: " + dateStr, e);
                }
            } else if (dateStr.length() == 4) { // yyyy
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy");
                Year date = Year.parse(dateStr, formatter);
                Year newDate = date.plusYears(1);
                return newDate.format(formatter);
            } else {
                throw new IllegalArgumentException("Unsupported date string format for adding year: " + dateStr);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    /**
     * 增加半年，直接处理输入值类型。
     *
     * @param value 要修改的日期值，必须是java.lang.String (yyyy-Hn)。
     * @return 增加了半年后的日期值。
     * @throws IllegalArgumentException 如果日期字符串格式不支持或值类型不正确。
     */
    private static Object addHalfOfYearForValue(Object value) {
        // Only yyyy-Hn strings are accepted here; Date values and every other string shape are
        // rejected.
        if (value instanceof String) {
            String dateStr = (String) value;
            // Length 7 with the -H marker leaves exactly one character for the half number; if it
            // is not a digit, the NumberFormatException is rethrown as IllegalArgumentException.
            if (dateStr.length() == 7 && dateStr.contains("-H")) { // yyyy-Hn，处理半年
                try {
                    String[] parts = dateStr.split("-H");
                    int year = Integer.parseInt(parts[0]);
                    int halfYear = Integer.parseInt(parts[1]);
                    // For example, 2024-H1 gives 2024-H2 and 2024-H2 gives 2025-H1.
                    if (halfYear < 2) { // H2 之后进入下一年的 H1
                        return year + "-H" + (halfYear + 1);
                    } else {
                        return (year + 1) + "-H1";
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid half-year format in string: " + dateStr, e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported date string format for adding half-year: " + dateStr);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for HOH manipulation: " + value.getClass().getName());
        }
    }

    /**
     * 增加季度，直接处理输入值类型。
     *
     * @param value 要修改的日期值，必须是java.lang.String (yyyy-Qn)。
     * @return 增加了季度后的日期值。
     * @throws IllegalArgumentException 如果日期字符串格式不支持或值类型不正确。
     */
    private static Object addQuarterForValue(Object value) {
        // Only yyyy-Qn strings are accepted here; Date values and every other string shape are
        // rejected.
        if (value instanceof String) {
            String dateStr = (String) value;
            // Length 7 with the -Q marker leaves exactly one character for the quarter number,
            // which must parse as an int.
            if (dateStr.length() == 7 && dateStr.contains("-Q")) { // yyyy-Qn，处理季度
                try {
                    String[] parts = dateStr.split("-Q");
                    int year = Integer.parseInt(parts[0]);
                    int quarter = Integer.parseInt(parts[1]);
                    // For example, 2024-Q2 gives 2024-Q3 and 2024-Q4 gives 2025-Q1.
                    if (quarter < 4) { // Q4 之后进入下一年的 Q1
                        return year + "-Q" + (quarter + 1);
                    } else {
                        return (year + 1) + "-Q1";
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid quarter format in string: " + dateStr, e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported date string format for adding quarter: " + dateStr);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for QoQ manipulation: " + value.getClass().getName());
        }
    }
}

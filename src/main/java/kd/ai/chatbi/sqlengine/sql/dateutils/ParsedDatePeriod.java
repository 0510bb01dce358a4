/*
 * Holds a year, a period type and a type-dependent number, and expands them into the first and
 * last calendar dates of the period, either as LocalDate or as yyyy-MM-dd text. The number is the
 * month for MONTH, the quarter or half index for QUARTER and HALF, and month*100+day for DAY; it
 * is ignored for YEAR. Dates are built with LocalDate.of, so a month or day outside the calendar
 * fails when a date is requested, not when the object is built.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * ParsedDatePeriod 类表示一个解析后的日期周期。
 * 它包含了周期的类型（年、半年、季、月、日）以及对应的数值。
 */
public class ParsedDatePeriod {
    private int year;
    private int periodValue; // 根据类型，可以是月份、季度编号、半年编号，或日（MMDD格式）
    private DatePeriodType type;
    /**
     * Shared by both date-string methods; its "yyyy" is year-of-era.
     */
    private static final DateTimeFormatter SQL_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 构造函数。
     *
     * @param year        年份
     * @param periodValue 周期值（月、季度、半年或日）
     * @param type        周期类型
     */
    public ParsedDatePeriod(int year, int periodValue, DatePeriodType type) {
        this.year = year;
        this.periodValue = periodValue;
        this.type = type;
    }

    /**
     * 获取年份。
     *
     * @return 年份
     */
    public int getYear() {
        return year;
    }

    /**
     * 获取周期值。
     *
     * @return 周期值
     */
    public int getPeriodValue() {
        return periodValue;
    }

    /**
     * 获取周期类型。
     *
     * @return 周期类型
     */
    public DatePeriodType getType() {
        return type;
    }

    /**
     * 获取周期的开始日期字符串（yyyy-MM-dd）。
     *
     * @return 周期开始日期的字符串
     */
    public String getStartDateString() {
        return getStartDate().format(SQL_DATE_FORMATTER);
    }

    /**
     * 获取周期的结束日期字符串（yyyy-MM-dd）。
     *
     * @return 周期结束日期的字符串
     */
    public String getEndDateString() {
        return getEndDate().format(SQL_DATE_FORMATTER);
    }

    /**
     * 获取周期的开始 LocalDate 对象。
     * @return 周期的开始 LocalDate
     */
    public LocalDate getStartDate() {
        switch (type) {
            case DAY:
                // periodValue 为 MMDD 格式
                int monthOfDay = periodValue / 100;
                // Unpacks month*100+day: 1231 gives month 12, day 31.
                int dayOfMonth = periodValue % 100;
                return LocalDate.of(year, monthOfDay, dayOfMonth);
            case MONTH:
                return LocalDate.of(year, periodValue, 1);
            case QUARTER:
                // Quarters start in months 1, 4, 7 and 10: quarter 3 gives (3-1)*3+1 = 7, so July
                // 1.
                int startMonthOfQuarter = (periodValue - 1) * 3 + 1;
                return LocalDate.of(year, startMonthOfQuarter, 1);
            case HALF:
                // Any half value other than 1 is treated as the second half, starting July 1.
                int startMonthOfHalf = (periodValue == 1) ? 1 : 7;
                return LocalDate.of(year, startMonthOfHalf, 1);
            case YEAR:
                return LocalDate.of(year, 1, 1);
            default:
                throw new UnsupportedOperationException("Unsupported date period type for start date calculation: " + type);
        }
    }

    /**
     * 获取周期的结束 LocalDate 对象。
     * @return 周期的结束 LocalDate
     */
    public LocalDate getEndDate() {
        switch (type) {
            case DAY:
                // periodValue 为 MMDD 格式
                int monthOfDay = periodValue / 100;
                int dayOfMonth = periodValue % 100;
                return LocalDate.of(year, monthOfDay, dayOfMonth);
            case MONTH:
                // lengthOfMonth supplies the last day, leap years included: 2024-02 ends on the
                // 29th, 2023-02 on the 28th.
                return LocalDate.of(year, periodValue, 1).withDayOfMonth(LocalDate.of(year, periodValue, 1).lengthOfMonth());
            case QUARTER:
                // The quarter's last month is quarter*3, so quarter 2 ends June 30 and quarter 4
                // ends December 31.
                int endMonthOfQuarter = periodValue * 3;
                return LocalDate.of(year, endMonthOfQuarter, 1).withDayOfMonth(LocalDate.of(year, endMonthOfQuarter, 1).lengthOfMonth());
            case HALF:
                // Half 1 ends June 30; any other value ends December 31.
                int endMonthOfHalf = (periodValue == 1) ? 6 : 12;
                return LocalDate.of(year, endMonthOfHalf, 1).withDayOfMonth(LocalDate.of(year, endMonthOfHalf, 1).lengthOfMonth());
            case YEAR:
                return LocalDate.of(year, 12, 31);
            default:
                throw new UnsupportedOperationException("Unsupported date period type for end date calculation: " + type);
        }
    }
}

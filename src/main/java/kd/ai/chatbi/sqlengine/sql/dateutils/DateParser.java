/*
 * Turns a period string (a day, month, quarter, half-year or year) into a ParsedDatePeriod, after
 * stripping single quotes. Formats are tried in a fixed order, and the first one that fits wins.
 * Day formats are chosen by text length and parsed strictly. Month, quarter, half and year are
 * then matched by regular expressions. A day result packs month and day into one number, other
 * types carry the month, quarter or half number, and text fitting no format raises
 * SqlEngineException.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;

/**
 * DateParser 类负责解析各种格式的日期周期字符串。
 * 支持年、半年、季度、月（带分隔符/不带分隔符）和日（带分隔符/不带分隔符）。
 */
public class DateParser {

    // 年格式：YYYY
    private static final Pattern YEAR_PATTERN = Pattern.compile("^(\\d{4})$");
    // 季度格式：YYYY-Q[1-4]
    private static final Pattern QUARTER_PATTERN = Pattern.compile("^(\\d{4})-Q([1-4])$");
    // 半年格式：YYYY-H[1-2]
    private static final Pattern HALF_PATTERN = Pattern.compile("^(\\d{4})-H([1-2])$");
    // 月格式（带分隔符）：YYYY-MM
    private static final Pattern MONTH_SEPARATOR_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})$");
    // 月格式（不带分隔符）：YYYYMM
    private static final Pattern MONTH_NO_SEPARATOR_PATTERN = Pattern.compile("^(\\d{6})$");

    // 日格式（带分隔符）：YYYY-MM-DD
    private static final DateTimeFormatter DAY_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    // 日格式（不带分隔符）：YYYYMMDD
    private static final DateTimeFormatter DAY_NO_SEPARATOR_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * 解析日期周期字符串。
     * 支持年、半年、季度、月（带分隔符/不带分隔符）和日（带分隔符/不带分隔符）格式。
     *
     * @param dateText 日期周期字符串
     * @return ParsedDatePeriod 对象
     */
    public static ParsedDatePeriod parse(String dateText) {
        // 移除可能存在的单引号
        if (dateText.startsWith("'")) {
            // A leading quote makes this cut one character from each end, so "'2024-03'" becomes
            // "2024-03".
            dateText = dateText.substring(1, dateText.length() -1);
        }
        if (dateText.endsWith("'")) {
            dateText = dateText.substring(0, dateText.length() -1);
        }

        // 1. 尝试解析日格式 (带分隔符 YYYY-MM-DD)
        if (dateText.length() == 10) {
            // Length picks the day formatter; a ten-character text that is not a real date under
            // the strict resolver, such as "2024-02-30", falls through and, matching nothing
            // later, ends in the exception.
            try {
                LocalDate date = LocalDate.parse(dateText, DAY_SEPARATOR_FORMATTER);
                // Month and day are packed as month*100+day, so 2024-03-15 yields year 2024 and
                // value 315, which ParsedDatePeriod unpacks.
                return new ParsedDatePeriod(date.getYear(), date.getMonthValue() * 100 + date.getDayOfMonth(), DatePeriodType.DAY);
            } catch (DateTimeParseException e) {
                // 忽略，尝试下一个模式
            }
        }
        // 2. 尝试解析日格式 (不带分隔符 YYYYMMDD)
        else if (dateText.length() == 8) {
            try {
                // "20240315" gives the same result as "2024-03-15"; an invalid eight-digit text
                // such as "20241301" fits no later pattern and is rejected.
                LocalDate date = LocalDate.parse(dateText, DAY_NO_SEPARATOR_FORMATTER);
                return new ParsedDatePeriod(date.getYear(), date.getMonthValue() * 100 + date.getDayOfMonth(), DatePeriodType.DAY);
            } catch (DateTimeParseException e) {
                // 忽略，尝试下一个模式
            }
        }

        // 3. 尝试解析月格式 (带分隔符 YYYY-MM)
        Matcher matcher = MONTH_SEPARATOR_PATTERN.matcher(dateText);
        if (matcher.matches()) {
            int year = Integer.parseInt(matcher.group(1));
            int month = Integer.parseInt(matcher.group(2));
            // The regex admits any two digits, so the month range is checked here; "2024-13" skips
            // this branch and is finally rejected.
            if (month >= 1 && month <= 12) {
                return new ParsedDatePeriod(year, month, DatePeriodType.MONTH);
            }
        }

        // 4. 尝试解析月格式 (不带分隔符 YYYYMM)
        matcher = MONTH_NO_SEPARATOR_PATTERN.matcher(dateText);
        if (matcher.matches()) {
            try {
                // The six digits split into year and month, so "202403" gives year 2024, month 3,
                // the same as "2024-03".
                int year = Integer.parseInt(dateText.substring(0, 4));
                int month = Integer.parseInt(dateText.substring(4, 6));
                if (month >= 1 && month <= 12) {
                    return new ParsedDatePeriod(year, month, DatePeriodType.MONTH);
                }
            } catch (NumberFormatException e) {
                // 忽略，尝试下一个模式
            }
        }

        // 5. 尝试解析季度格式 (YYYY-Qx)
        matcher = QUARTER_PATTERN.matcher(dateText);
        // The regex already limits the quarter to 1 to 4 (and the half below to 1 or 2), so no
        // range check is needed; "2024-Q3" gives year 2024, value 3.
        if (matcher.matches()) {
            int year = Integer.parseInt(matcher.group(1));
            int quarter = Integer.parseInt(matcher.group(2));
            return new ParsedDatePeriod(year, quarter, DatePeriodType.QUARTER);
        }

        // 6. 尝试解析半年格式 (YYYY-Hx)
        matcher = HALF_PATTERN.matcher(dateText);
        if (matcher.matches()) {
            int year = Integer.parseInt(matcher.group(1));
            int half = Integer.parseInt(matcher.group(2));
            return new ParsedDatePeriod(year, half, DatePeriodType.HALF);
        }

        // 7. 尝试解析年格式 (YYYY)
        matcher = YEAR_PATTERN.matcher(dateText);
        if (matcher.matches()) {
            int year = Integer.parseInt(matcher.group(1));
            // Year periods store the year in both fields; ParsedDatePeriod never reads the value
            // for YEAR.
            return new ParsedDatePeriod(year, year, DatePeriodType.YEAR);
        }

        throw new SqlEngineException("Unsupported date period format: " + dateText);
    }
}

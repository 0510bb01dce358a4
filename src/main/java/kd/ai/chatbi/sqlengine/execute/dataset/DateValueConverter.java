package kd.ai.chatbi.sqlengine.execute.dataset;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * 日期值转换器。
 * <p>
 * 该类实例化时指定转换级别，然后通过convert方法将传入的日期转换为指定级别的格式。
 * 支持的输入格式包括：
 * - java.util.Date 或 java.sql.Date
 * - 字符串格式：
 * - 日期：yyyy-MM-dd
 * - 月份：yyyy-MM
 * - 年份：yyyy
 * - 半年：yyyy-H1, yyyy-H2
 * - 季度：yyyy-Q1, yyyy-Q2, yyyy-Q3, yyyy-Q4
 * 支持的转换级别包括：
 * - Year（年份）
 * - Half_Year（半年）
 * - Quarter（季度）
 * - Month（月份）
 * - 输出格式说明：
 * - 对于半年级别，输出格式为 yyyy-H1 或 yyyy-H2。
 * - 对于季度级别，输出格式为 yyyy-Q1, yyyy-Q2, yyyy-Q3, yyyy-Q4。
 * - 对于月份级别，输出格式为 yyyy-MM。
 * - 对于年份级别，输出格式为 yyyy。
 * </p>
 */
public class DateValueConverter {

    /**
     * 定义支持的转换级别的枚举。
     */
    public enum Level {
        YEAR, HALF_YEAR, QUARTER, MONTH
    }

    // 使用公共常量来表示每个级别的字符串形式
    public static final String LEVEL_YEAR = "YEAR";
    public static final String LEVEL_HALF_YEAR = "HALF_YEAR";
    public static final String LEVEL_QUARTER = "QUARTER";
    public static final String LEVEL_MONTH = "MONTH";

    private static final String HALF_YEAR_FORMAT_H1 = "H1";
    private static final String HALF_YEAR_FORMAT_H2 = "H2";

    // 正则表达式，用于识别不同的日期格式
    private static final String REGEX_FULL_DATE = "\\d{4}-\\d{2}-\\d{2}";
    private static final String REGEX_YEAR_MONTH = "\\d{4}-\\d{2}";
    private static final String REGEX_YEAR = "\\d{4}";
    private static final String REGEX_HALF_YEAR = "\\d{4}-H[12]";
    private static final String REGEX_QUARTER = "\\d{4}-Q[1-4]";

    private final Level level; // 用户指定的转换级别

    /**
     * 构造一个 DateValueConverter 实例。
     *
     * @param levelString 要转换到的级别字符串。有效值包括 YEAR, HALF_YEAR, QUARTER, MONTH。
     * @throws IllegalArgumentException 如果 levelString 不是一个有效的级别。
     */
    public DateValueConverter(String levelString) {
        // A null or blank level is rejected before valueOf, so the message names the real cause.
        if (levelString == null || levelString.trim().isEmpty()) {
            throw new IllegalArgumentException("转换级别不能为空。");
        }
        try {
            // Trimmed and upper-cased, so " month " selects MONTH.
            this.level = Level.valueOf(levelString.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("无效的转换级别: " + levelString, e);
        }
    }

    /**
     * 将输入的日期值转换为预定义的级别的日期格式。
     * 支持的级别包括：YEAR（年份）、HALF_YEAR（半年）、QUARTER（季度）、MONTH（月份）。
     *
     * @param value 要转换的日期值。支持的输入类型包括 String、java.util.Date 和 java.sql.Date。
     * @return 根据构造函数设置的级别转换为的格式化日期字符串。
     * @throws IllegalArgumentException 如果日期字符串格式不支持或值类型不正确。
     */
    public String convert(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("输入值不能为空。");
        }

        LocalDate date;
        if (value instanceof String) {
            date = parseStringValue((String) value);
        } else if (value instanceof Date) { // 包含 java.sql.Date
            // java.sql.Date 不支持 toInstant()，先转成 java.util.Date
            date = new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            throw new IllegalArgumentException("不支持的输入值类型: " + value.getClass().getName());
        }

        return formatByLevel(date);
    }

    /**
     * 解析日期字符串并转换为 LocalDate 对象。
     * 支持的字符串格式：
     * - 日期：yyyy-MM-dd
     * - 月份：yyyy-MM
     * - 年份：yyyy
     * - 半年：yyyy-H1, yyyy-H2
     * - 季度：yyyy-Q1, yyyy-Q2, yyyy-Q3, yyyy-Q4
     *
     * @param s 日期字符串
     * @return 对应的 LocalDate 对象
     * @throws IllegalArgumentException 如果字符串格式不支持
     */
    private static LocalDate parseStringValue(String s) {
        // Trimmed first, so surrounding spaces still match the patterns.
        s = s.trim();
        try {
            if (s.matches(REGEX_FULL_DATE)) {
                // A well-shaped but impossible date such as 2024-13-01 fails here, and the catch
                // rewraps it as IllegalArgumentException.
                return LocalDate.parse(s);
            } else if (s.matches(REGEX_YEAR_MONTH)) {
                // Missing parts default to the first day: 2024-05 becomes 2024-05-01, and 2024
                // becomes 2024-01-01.
                return LocalDate.parse(s + "-01");
            } else if (s.matches(REGEX_YEAR)) {
                return LocalDate.parse(s + "-01-01");
            } else if (s.matches(REGEX_HALF_YEAR)) {
                // Half-years map to their first day: H1 to January 1, H2 to July 1.
                int year = Integer.parseInt(s.substring(0, 4));
                String halfYear = s.substring(5);
                return halfYear.equals(HALF_YEAR_FORMAT_H1) ?
                        LocalDate.of(year, 1, 1) :
                        LocalDate.of(year, 7, 1);
            } else if (s.matches(REGEX_QUARTER)) {
                int year = Integer.parseInt(s.substring(0, 4));
                int quarter = Integer.parseInt(s.substring(6));
                switch (quarter) {
                    case 1:
                        return LocalDate.of(year, 1, 1);
                    case 2:
                        return LocalDate.of(year, 4, 1);
                    case 3:
                        return LocalDate.of(year, 7, 1);
                    case 4:
                        return LocalDate.of(year, 10, 1);
                    // The regex limits the quarter to 1 through 4. Any other value would fall
                    // through to the throw below.
                    default:
                        break;
                }
            }
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("无法解析的日期字符串格式: " + s, e);
        }

        // Reached when no pattern matches.
        throw new IllegalArgumentException("无法解析的日期字符串格式: " + s);
    }

    /**
     * 根据设置的级别格式化 LocalDate 对象。
     *
     * @param date 要格式化的 LocalDate 对象
     * @return 格式化后的日期字符串
     * @throws IllegalArgumentException 如果级别不支持
     */
    private String formatByLevel(LocalDate date) {
        int year = date.getYear();
        switch (level) {
            case YEAR:
                return String.valueOf(year);
            case HALF_YEAR:
                int month = date.getMonthValue();
                // Months 1 to 6 are H1; all later months are H2.
                String half = (month >= 1 && month <= 6) ? HALF_YEAR_FORMAT_H1 : HALF_YEAR_FORMAT_H2;
                return String.format("%d-%s", year, half);
            case QUARTER:
                // Example: month 8 gives (8 - 1) / 3 + 1 = 3, so Q3.
                int quarter = (date.getMonthValue() - 1) / 3 + 1;
                return String.format("%d-Q%d", year, quarter);
            case MONTH:
                // The month is zero-padded, for example 2024-03.
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            default:
                throw new IllegalArgumentException("不支持的转换级别: " + level);
        }
    }

}

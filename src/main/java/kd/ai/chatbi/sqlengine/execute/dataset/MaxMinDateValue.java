/*
 * Tracks the smallest and largest value seen in a date column and derives from them the matching
 * range of a comparison period. append widens the range one value at a time. mom, yoy, hoh and qoq
 * each return a new instance with both ends shifted and leave this one unchanged. Date objects and
 * formatted strings are handled, and yyyy-Qn and yyyy-Hn strings are split by hand instead of
 * parsed. Helper errors surface as IllegalArgumentException, which the public methods print to
 * standard error and rethrow wrapped in a RuntimeException.
 */
package kd.ai.chatbi.sqlengine.execute.dataset;

import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class MaxMinDateValue {
    /**
     * Both ends start as the constructor gives them; append treats the range as empty only while
     * both are null.
     */
    Object maxValue;
    Object minValue;

    public MaxMinDateValue(Object maxValue, Object minValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    /**
     * Nulls are skipped and the first value sets both ends. Later values are cast to Comparable,
     * so all of them must share one comparable type. The else-if is enough while min does not
     * exceed max, because a value above max cannot also be below min: appending 5, 3 and 9 gives
     * 5..5, then 3..5, then 3..9.
     */
    void append(Object value) {
        if (value == null) {
            return;
        }

        if (maxValue == null && minValue == null) {
            this.maxValue = value;
            this.minValue = value;
        } else {
            if (((Comparable) value).compareTo(this.maxValue) > 0) {
                this.maxValue = value;
            } else if (((Comparable) value).compareTo(this.minValue) < 0) {
                this.minValue = value;
            }
        }
    }

    // 辅助方法，将dateFormat映射到DateTimeFormatter
    private DateTimeFormatter getFormatter(String dateFormat) {
        // Matching is case-insensitive, so yyyy-MM-dd and YYYY-mm-dd give the same formatter.
        // Quarter and half-year formats such as yyyy-Qn return null because their strings are
        // split by hand. Any other format throws, so a string shift with an unsupported format
        // fails before the value is looked at.
        switch (dateFormat.toLowerCase()) {
            case "yyyy-mm-dd":
                return DateTimeFormatter.ofPattern("yyyy-MM-dd");
            case "yyyymmdd":
                return DateTimeFormatter.ofPattern("yyyyMMdd");
            case "yyyy-mm":
                return DateTimeFormatter.ofPattern("yyyy-MM");
            case "yyyymm":
                return DateTimeFormatter.ofPattern("yyyyMM");
            case "yyyy":
                return DateTimeFormatter.ofPattern("yyyy");
            default:
                if (dateFormat.toLowerCase().matches("yyyy-[hq]n")) {
                    // 季度和半年格式不是日期类型，不需要特定的Formatter
                    // 我们在具体的YoY/HoH/QoQ逻辑中处理它们
                    return null;
                }
                throw new IllegalArgumentException("Unsupported date format: " + dateFormat);
        }
    }

    /**
     * Moves the min to the first day of the month before its own and the max to the last day of
     * the month before its own, so March 10..April 20 becomes February 1..March 31. Only Date
     * values and day- or month-level strings are accepted.
     */
    public MaxMinDateValue mom(String dateFormat) {
        try {
            Object newMaxValue = momForMaxValue(this.maxValue, dateFormat);
            Object newMinValue = momForMinValue(this.minValue, dateFormat);
            return new MaxMinDateValue(newMaxValue, newMinValue);
        } catch (Exception e) {
            // The wrapper keeps the cause, so the helper's format or type message stays visible.
            System.err.println("Error processing date values for MoM: " + e.getMessage());
            throw new RuntimeException("Failed to decrement month for date values.", e);
        }
    }

    /**
     * Moves both ends back one year. Day-level ends also widen to whole months, so March 10..April
     * 20 becomes March 1..April 30 of the prior year, while month, year, quarter and half strings
     * only lose one year.
     */
    public MaxMinDateValue yoy(String dateFormat) {
        try {
            Object newMaxValue = yoyForMaxValue(this.maxValue, dateFormat);
            Object newMinValue = yoyForMinValue(this.minValue, dateFormat);
            return new MaxMinDateValue(newMaxValue, newMinValue);
        } catch (Exception e) {
            System.err.println("Error processing date values for YoY: " + e.getMessage());
            throw new RuntimeException("Failed to decrement year for date values.", e);
        }
    }

    /**
     * Keeps the max and moves the min back one half-year, so the range also covers the preceding
     * half; both ends must be strings containing "-H".
     */
    public MaxMinDateValue hoh(String dateFormat) {
        try {
            Object newMaxValue = hohForMaxValue(this.maxValue, dateFormat);
            Object newMinValue = hohForMinValue(this.minValue, dateFormat);
            return new MaxMinDateValue(newMaxValue, newMinValue);
        } catch (Exception e) {
            System.err.println("Error processing date values for HOH: " + e.getMessage());
            throw new RuntimeException("Failed to decrement half-year for date values.", e);
        }
    }

    /**
     * Keeps the max and moves the min back one quarter, so the range also covers the preceding
     * quarter; both ends must be strings containing "-Q".
     */
    public MaxMinDateValue qoq(String dateFormat) {
        try {
            Object newMaxValue = qoqForMaxValue(this.maxValue, dateFormat);
            Object newMinValue = qoqForMinValue(this.minValue, dateFormat);
            return new MaxMinDateValue(newMaxValue, newMinValue);
        } catch (Exception e) {
            System.err.println("Error processing date values for QoQ: " + e.getMessage());
            throw new RuntimeException("Failed to decrement quarter for date values.", e);
        }
    }


    /**
     * A null end stays null, so shifting a range that was never appended to gives nulls again.
     */
    private Object momForMaxValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            // Copying into a plain java.util.Date first lets a java.sql.Date, whose toInstant
            // throws, convert too; the system default zone is used both ways, so the result is
            // local midnight.
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 获取上个月的最后一天
            LocalDate previousMonth = localDate.minusMonths(1);
            // minusMonths clamps to the shorter month and withDayOfMonth then picks that month's
            // last day, so March 15 and March 31 both give February 28, or 29 in a leap year.
            LocalDate newDate = previousMonth.withDayOfMonth(previousMonth.lengthOfMonth());
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            String lowerCaseFormat = dateFormat.toLowerCase();

            // This is called before the branches, so an unlisted format throws here; quarter and
            // half formats get null and fall through to the final else, which mom does not
            // support.
            DateTimeFormatter formatter = getFormatter(lowerCaseFormat);

            // dd is tested first because day formats also contain mm; the same formatter writes
            // the result, so the result keeps the input's layout.
            if (lowerCaseFormat.contains("dd")) { // yyyy-MM-dd or yyyyMMdd
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // 获取上个月的最后一天
                LocalDate previousMonth = date.minusMonths(1);
                LocalDate newDate = previousMonth.withDayOfMonth(previousMonth.lengthOfMonth());
                return newDate.format(formatter);
            } else if (lowerCaseFormat.contains("mm")) { // yyyy-MM or yyyyMM
                // Steps back one whole month: a January value becomes December of the previous
                // year.
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                // 获取上个月
                YearMonth newYearMonth = yearMonth.minusMonths(1);
                return newYearMonth.format(formatter); // Use YearMonth's format directly
            } else {
                throw new IllegalArgumentException("Unsupported date string format for MoM max value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    private Object momForMinValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 获取上个月的第一天
            LocalDate newDate = localDate.withDayOfMonth(1).minusMonths(1);
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            String lowerCaseFormat = dateFormat.toLowerCase();

            DateTimeFormatter formatter = getFormatter(lowerCaseFormat);

            if (lowerCaseFormat.contains("dd")) { // yyyy-MM-dd or yyyyMMdd
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // 获取上个月的第一天
                LocalDate newDate = date.withDayOfMonth(1).minusMonths(1);
                return newDate.format(formatter);
            } else if (lowerCaseFormat.contains("mm")) { // yyyy-MM or yyyyMM
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                // 获取上个月
                YearMonth newYearMonth = yearMonth.minusMonths(1);
                return newYearMonth.format(formatter); // Use YearMonth's format directly
            } else {
                throw new IllegalArgumentException("Unsupported date string format for MoM min value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    private Object yoyForMaxValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 获取去年同月的最后一天
            LocalDate lastYearDate = localDate.minusYears(1);
            // minusYears turns February 29 into February 28 of the non-leap prior year; the
            // month's last day is then taken, so June 10 becomes June 30 one year earlier.
            LocalDate newDate = lastYearDate.withDayOfMonth(lastYearDate.lengthOfMonth());
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            String lowerCaseFormat = dateFormat.toLowerCase();

            DateTimeFormatter formatter = getFormatter(lowerCaseFormat);

            // Quarter and half labels are detected in the value's text, ahead of the day, month
            // and year branches, and keep their number: quarter 3 of year Y becomes quarter 3 of
            // Y-1.
            if (dateStr.contains("-Q")) { // yyyy-Qn 季度
                try {
                    // The part before "-Q" is the year and the part after it is the quarter;
                    // non-numeric parts are reported as IllegalArgumentException.
                    String[] parts = dateStr.split("-Q");
                    int year = Integer.parseInt(parts[0]);
                    int quarter = Integer.parseInt(parts[1]);
                    return (year - 1) + "-Q" + quarter;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid quarter format in string: " + dateStr, e);
                }
            } else if (dateStr.contains("-H")) { // yyyy-Hn 半年
                try {
                    String[] parts = dateStr.split("-H");
                    int year = Integer.parseInt(parts[0]);
                    int halfYear = Integer.parseInt(parts[1]);
                    return (year - 1) + "-H" + halfYear;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid half-year format in string: " + dateStr, e);
                }
            } else if (lowerCaseFormat.contains("dd")) { // yyyy-MM-dd or yyyyMMdd
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // 获取去年同月的最后一天
                LocalDate lastYearDate = date.minusYears(1);
                LocalDate newDate = lastYearDate.withDayOfMonth(lastYearDate.lengthOfMonth());
                return newDate.format(formatter);
            } else if (lowerCaseFormat.contains("mm")) { // yyyy-MM or yyyyMM
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.minusYears(1);
                return newYearMonth.format(formatter);
            } else if (lowerCaseFormat.equals("yyyy")) { // 年份
                Year date = Year.parse(dateStr, formatter);
                Year newDate = date.minusYears(1);
                return newDate.format(formatter);
            }
            else {
                throw new IllegalArgumentException("Unsupported date string format for YoY max value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    private Object yoyForMinValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        if (value instanceof Date) {
            LocalDate localDate = new Date(((Date) value).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 获取去年同月的第一天
            LocalDate newDate = localDate.withDayOfMonth(1).minusYears(1);
            return Date.from(newDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof String) {
            String dateStr = (String) value;
            String lowerCaseFormat = dateFormat.toLowerCase();

            DateTimeFormatter formatter = getFormatter(lowerCaseFormat);

            // Labels get the same year-only shift as in the max helper, so both ends of quarter or
            // half data move by exactly one year.
            if (dateStr.contains("-Q")) { // yyyy-Qn 季度
                try {
                    String[] parts = dateStr.split("-Q");
                    int year = Integer.parseInt(parts[0]);
                    int quarter = Integer.parseInt(parts[1]);
                    return (year - 1) + "-Q" + quarter;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid quarter format in string: " + dateStr, e);
                }
            } else if (dateStr.contains("-H")) { // yyyy-Hn 半年
                try {
                    String[] parts = dateStr.split("-H");
                    int year = Integer.parseInt(parts[0]);
                    int halfYear = Integer.parseInt(parts[1]);
                    return (year - 1) + "-H" + halfYear;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid half-year format in string: " + dateStr, e);
                }
            } else if (lowerCaseFormat.contains("dd")) { // yyyy-MM-dd or yyyyMMdd
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // 获取去年同月的第一天
                LocalDate newDate = date.withDayOfMonth(1).minusYears(1);
                return newDate.format(formatter);
            } else if (lowerCaseFormat.contains("mm")) { // yyyy-MM or yyyyMM
                YearMonth yearMonth = YearMonth.parse(dateStr, formatter);
                YearMonth newYearMonth = yearMonth.minusYears(1);
                return newYearMonth.format(formatter);
            } else if (lowerCaseFormat.equals("yyyy")) { // 年份
                Year date = Year.parse(dateStr, formatter);
                Year newDate = date.minusYears(1);
                return newDate.format(formatter);
            }
            else {
                throw new IllegalArgumentException("Unsupported date string format for YoY min value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for date manipulation: " + value.getClass().getName());
        }
    }

    // HOH (Half-over-Half) specific logic
    private Object hohForMaxValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        // HoH 通常只适用于以半年为单位的字符串格式
        if (value instanceof String) {
            String dateStr = (String) value;
            dateFormat.toLowerCase();
            // The max is returned unchanged, so the shifted range still ends at the current half;
            // the format argument appears only in error messages.
            if (dateStr.contains("-H")) { // 匹配 yyyy-Hn 格式
                return dateStr; // 上限不变
            } else {
                throw new IllegalArgumentException("Unsupported date string format for HOH max value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for HOH manipulation: " + value.getClass().getName());
        }
    }

    private Object hohForMinValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        // HoH 通常只适用于以半年为单位的字符串格式
        if (value instanceof String) {
            String dateStr = (String) value;
            dateFormat.toLowerCase();
            if (dateStr.contains("-H")) { // 匹配 yyyy-Hn 格式
                try {
                    String[] parts = dateStr.split("-H");
                    int year = Integer.parseInt(parts[0]);
                    int halfYear = Integer.parseInt(parts[1]);
                    // Any number not above 1 wraps to H2 of the previous year: a min of H1 in year
                    // Y becomes H2 of Y-1, widening H1..H2 of Y to H2 of Y-1 through H2 of Y.
                    if (halfYear > 1) { // H2 -> H1
                        return year + "-H" + (halfYear - 1);
                    } else { // H1 -> H2 (previous year)
                        return (year - 1) + "-H2";
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // This also catches a label ending in "-H" with nothing after it, which splits
                    // into one part and fails the second-part lookup.
                    throw new IllegalArgumentException("Invalid half-year format in string: " + dateStr, e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported date string format for HOH min value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for HOH manipulation: " + value.getClass().getName());
        }
    }

    // QoQ (Quarter-over-Quarter) specific logic
    private Object qoqForMaxValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        // QoQ 通常只适用于以季度为单位的字符串格式
        if (value instanceof String) {
            String dateStr = (String) value;
            dateFormat.toLowerCase();
            // As in hoh, the upper end stays put and only the min moves back.
            if (dateStr.contains("-Q")) { // 匹配 yyyy-Qn 格式
                return dateStr; // 上限不变
            } else {
                throw new IllegalArgumentException("Unsupported date string format for QoQ max value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for QoQ manipulation: " + value.getClass().getName());
        }
    }

    private Object qoqForMinValue(Object value, String dateFormat) {
        if (value == null) {
            return null;
        }

        // QoQ 通常只适用于以季度为单位的字符串格式
        if (value instanceof String) {
            String dateStr = (String) value;
            dateFormat.toLowerCase();
            if (dateStr.contains("-Q")) { // 匹配 yyyy-Qn 格式
                try {
                    String[] parts = dateStr.split("-Q");
                    int year = Integer.parseInt(parts[0]);
                    int quarter = Integer.parseInt(parts[1]);
                    // Quarter 1 or lower wraps to Q4 of the previous year, so a range Q1..Q3 of
                    // year Y becomes Q4 of Y-1 through Q3 of Y.
                    if (quarter > 1) { // Q2 -> Q1 or Q3 -> Q2, etc.
                        return year + "-Q" + (quarter - 1);
                    } else { // Q1 -> Q4 (previous year)
                        return (year - 1) + "-Q4";
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    throw new IllegalArgumentException("Invalid quarter format in string: " + dateStr, e);
                }
            } else {
                throw new IllegalArgumentException("Unsupported date string format for QoQ min value: " + dateStr + " with format: " + dateFormat);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type for QoQ manipulation: " + value.getClass().getName());
        }
    }
}

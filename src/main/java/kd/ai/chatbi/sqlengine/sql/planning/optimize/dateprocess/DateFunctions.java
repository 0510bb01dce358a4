/*
 * Holds the fixed set of date-part function names and matches them ignoring case, so MONTH and
 * Month both match and null never does.
 */
package kd.ai.chatbi.sqlengine.sql.planning.optimize.dateprocess;

import java.util.Set;

/**
 * 引擎识别的日期函数名：year、quarter、month、day、dayofmonth（不区分大小写）。
 */
public class DateFunctions {

    private static final Set<String> NAMES = Set.of("year", "quarter", "month", "day", "dayofmonth");

    public static boolean contains(String functionName) {
        return functionName != null && NAMES.contains(functionName.toLowerCase());
    }
}

// Stand-in for the host platform's kd.bos.util library: only the member this project calls.
package kd.bos.util;

public class StringUtils {

    // null and "" both count as empty
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

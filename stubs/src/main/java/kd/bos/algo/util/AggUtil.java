// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo.util;

import java.math.BigDecimal;

/** Aggregation helpers. */
public class AggUtil {
    /** acc + v: a null v leaves acc; Long when both are integral, else BigDecimal. */
    public static Object add(Object acc, Object v) {
        if (v == null) {
            return acc;
        }
        Object a = acc == null ? 0 : acc;
        if (integral(a) && integral(v)) {
            return ((Number) a).longValue() + ((Number) v).longValue();
        }
        return dec(a).add(dec(v));
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static BigDecimal dec(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return integral(v) ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }
}

// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** Row helpers. */
public class RowUtil {
    /** A fresh copy of the row's values in field order. */
    public static Object[] toArray(Row row) {
        return row.values.clone();
    }
}

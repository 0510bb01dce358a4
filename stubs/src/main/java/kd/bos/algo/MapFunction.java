// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** Maps each row to a new row of the result row meta. */
public interface MapFunction {
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}

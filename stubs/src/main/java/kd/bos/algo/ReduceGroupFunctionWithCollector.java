// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

import java.util.Iterator;

/** Reduces the rows of one group into collected rows of the result row meta. */
public interface ReduceGroupFunctionWithCollector {
    void reduce(Iterator<Row> group, Collector collector);

    RowMeta getResultRowMeta();
}

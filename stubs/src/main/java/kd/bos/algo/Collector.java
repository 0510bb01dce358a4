// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** Receives the rows a group reduce function emits. */
public interface Collector {
    void collect(Object[] values);
}

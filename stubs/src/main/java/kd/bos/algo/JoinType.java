// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** Join kinds of JoinDataSet. */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}

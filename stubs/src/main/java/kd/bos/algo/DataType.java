// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** Field value types. */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, UnknownType
}

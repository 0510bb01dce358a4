// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** A named, typed column of a RowMeta. */
public class Field {
    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }
}

// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** A read-only view of one row's values. */
public class Row {
    private final RowMeta rowMeta;
    final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        return values[rowMeta.getFieldIndex(name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? ", " : "").append(rowMeta.getFieldAlias(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}

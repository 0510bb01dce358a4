// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

/** The ordered fields of a DataSet; names are looked up exactly first, then ignoring case. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    /** Index of the field; an unknown name throws IllegalArgumentException. */
    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("unknown field: " + name);
        }
        return i;
    }

    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The field, or null when absent. */
    public Field getField(String name) {
        int i = indexOf(name);
        return i < 0 ? null : fields[i];
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String getFieldAlias(int index) {
        return fields[index].getAlias();
    }
}

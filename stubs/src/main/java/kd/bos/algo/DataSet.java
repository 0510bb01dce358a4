// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** An immutable list of rows with their RowMeta; every operation returns a new DataSet. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    private DataSet(DataSet source) {
        this.rowMeta = source.rowMeta;
        this.rows = source.rows;
    }

    List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(v -> new Row(rowMeta, v)).iterator();
    }

    /** Shares the rows; iterating never consumes them. */
    public DataSet copy() {
        return new DataSet(this);
    }

    /** Keeps the rows whose condition is true. */
    public DataSet where(String condition) {
        Expr.Ev ev = Expr.expr(condition, rowMeta).ev;
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows) {
            if (Boolean.TRUE.equals(ev.eval(v, null))) {
                out.add(v);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet select(String... items) {
        List<Expr.Item> parsed = new ArrayList<>(items.length);
        for (String item : items) {
            parsed.add(Expr.item(item, rowMeta, null, 0));
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            out.add(Expr.eval(parsed, v, null));
        }
        return new DataSet(Expr.meta(parsed), out);
    }

    /** Stable sort on "expr [ASC|DESC] [NULLS FIRST|LAST]" keys. */
    public DataSet orderBy(String... items) {
        List<Expr.Item> keys = new ArrayList<>(items.length);
        for (String item : items) {
            keys.add(Expr.sort(item, rowMeta));
        }
        List<Object[][]> keyed = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            Object[] k = new Object[keys.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = keys.get(i).e.ev.eval(v, null);
            }
            keyed.add(new Object[][] {k, v});
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = Expr.sortCmp(keys.get(i), a[0][i], b[0][i]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>(rows.size());
        keyed.forEach(kv -> out.add(kv[1]));
        return new DataSet(rowMeta, out);
    }

    public DataSet limit(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = (int) Math.min(Math.max((long) from + count, from), rows.size());
        return new DataSet(rowMeta, rows.subList(from, to));
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    /** Appends the computed field last. */
    public DataSet addField(String expression, String alias) {
        Expr.Bound e = Expr.expr(expression, rowMeta);
        int n = rowMeta.getFieldCount();
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), n + 1);
        fields[n] = new Field(alias, e.type);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            Object[] w = Arrays.copyOf(v, n + 1);
            w[n] = e.ev.eval(v, null);
            out.add(w);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Appends fields whose values are all null. */
    public DataSet addNullField(String... names) {
        int n = rowMeta.getFieldCount();
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), n + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[n + i] = new Field(names[i], DataType.UnknownType);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            out.add(Arrays.copyOf(v, n + names.length));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            out.add(function.map(new Row(rowMeta, v)));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    /**
     * Does nothing in this stub, whereas the platform's DataSet releases its underlying resources
     * on close.
     */
    @Override
    public void close() {
    }
}

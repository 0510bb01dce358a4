// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.AggUtil;

/** Rows grouped by key fields, in order of first appearance; aggregates are added in order. */
public class GroupbyDataSet {
    private record Agg(String kind, int index, Field field) {
    }

    private final DataSet source;
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = source.getRowMeta().getFieldIndex(keys[i]);
        }
    }

    private Collection<List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] v : source.rows()) {
            List<Object> key = new ArrayList<>(keys.length);
            for (int k : keys) {
                key.add(Expr.norm(v[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(v);
        }
        return groups.values();
    }

    private GroupbyDataSet agg(String kind, String field, String alias) {
        RowMeta meta = source.getRowMeta();
        int index = field == null ? -1 : meta.getFieldIndex(field);
        DataType type = index < 0 ? DataType.LongType : meta.getFields()[index].getDataType();
        if (kind.equals("sum")) {
            type = type == DataType.IntegerType || type == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
        } else if (kind.equals("avg")) {
            type = DataType.BigDecimalType;
        }
        aggs.add(new Agg(kind, index, new Field(alias, type)));
        return this;
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return agg("avg", field, alias);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    /** The key fields, then the aggregates in the order added. */
    public DataSet finish() {
        Field[] all = source.getRowMeta().getFields();
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = all[keys[i]];
        }
        for (int i = 0; i < aggs.size(); i++) {
            fields[keys.length + i] = aggs.get(i).field();
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups()) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                v[i] = group.get(0)[keys[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                v[keys.length + i] = aggregate(aggs.get(i), group);
            }
            out.add(v);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Nulls are skipped; a group of nulls gives null (count counts rows). */
    private static Object aggregate(Agg agg, List<Object[]> group) {
        if (agg.kind().equals("count")) {
            return (long) group.size();
        }
        Object acc = null;
        int n = 0;
        for (Object[] row : group) {
            Object v = row[agg.index()];
            if (v == null) {
                continue;
            }
            n++;
            switch (agg.kind()) {
                case "min": acc = acc == null || Expr.cmp(v, acc) < 0 ? v : acc; break;
                case "max": acc = acc == null || Expr.cmp(v, acc) > 0 ? v : acc; break;
                default: acc = AggUtil.add(acc == null ? 0 : acc, v); break;
            }
        }
        if (agg.kind().equals("avg") && acc != null) {
            return Expr.div(Expr.num(acc), BigDecimal.valueOf(n));
        }
        return acc;
    }

    /** Calls the function once per group; the result holds the collected rows. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = source.getRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups()) {
            function.reduce(group.stream().map(v -> new Row(meta, v)).iterator(), out::add);
        }
        return new DataSet(function.getResultRowMeta(), out);
    }
}

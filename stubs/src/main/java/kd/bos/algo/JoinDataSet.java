// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** A pending join of two DataSets: keys from on(), projection from select(), built by finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType joinType;
    private final List<int[]> keys = new ArrayList<>();
    private String[] leftItems = new String[0];
    private String[] rightItems = new String[0];
    private String[] items;

    JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    /** Adds a key pair; pairs are AND-ed and nulls never match. */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    /** Left items read the left row, right items the right row. */
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        this.items = null;
        return this;
    }

    /** Unqualified names read the left row; left.f and right.f pick a side. */
    public JoinDataSet select(String[] items) {
        this.items = items;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Expr.Item> parsed = new ArrayList<>();
        if (items != null) {
            for (String item : items) {
                parsed.add(Expr.item(item, lm, rm, 0));
            }
        } else {
            for (String item : leftItems) {
                parsed.add(Expr.item(item, lm, rm, 0));
            }
            for (String item : rightItems) {
                parsed.add(Expr.item(item, lm, rm, 1));
            }
        }
        List<Object[]> rightRows = right.rows();
        boolean[] matched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            boolean any = false;
            for (int j = 0; j < rightRows.size(); j++) {
                if (matches(l, rightRows.get(j))) {
                    any = true;
                    matched[j] = true;
                    out.add(Expr.eval(parsed, l, rightRows.get(j)));
                }
            }
            if (!any && (joinType == JoinType.LEFT || joinType == JoinType.FULL)) {
                out.add(Expr.eval(parsed, l, null));
            }
        }
        if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
            for (int j = 0; j < rightRows.size(); j++) {
                if (!matched[j]) {
                    out.add(Expr.eval(parsed, null, rightRows.get(j)));
                }
            }
        }
        return new DataSet(Expr.meta(parsed), out);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] k : keys) {
            Object a = l[k[0]];
            Object b = r[k[1]];
            if (a == null || b == null || Expr.cmp(a, b) != 0) {
                return false;
            }
        }
        return true;
    }
}

// Stand-in for the host platform's dataset library (in-memory, list-backed).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Tokenizer, recursive-descent parser and evaluator of DataSet expression texts. Field names are
 * bound to row slots while parsing, so a text is parsed once per DataSet operation.
 */
final class Expr {

    /** Evaluates on a left row and, in joins, a right row; a missing side is null. */
    interface Ev {
        Object eval(Object[] l, Object[] r);
    }

    /** A bound expression; field is the bare name when it is a plain field reference. */
    static final class Bound {
        final Ev ev;
        final DataType type;
        final String field;

        Bound(Ev ev, DataType type, String field) {
            this.ev = ev;
            this.type = type;
            this.field = field;
        }
    }

    /** A select item (name) or a sort key (desc, nullsFirst). */
    static final class Item {
        final String name;
        final Bound e;
        final boolean desc;
        final boolean nullsFirst;

        Item(String name, Bound e, boolean desc, boolean nullsFirst) {
            this.name = name;
            this.e = e;
            this.desc = desc;
            this.nullsFirst = nullsFirst;
        }
    }

    private record Tok(char kind, String text, int pos) { // kind: w word, q "quoted", s 'string', n number, o operator, e end
    }

    private final String text;
    private final RowMeta lm;
    private final RowMeta rm;
    private final int side;
    private final List<Tok> toks = new ArrayList<>();
    private int p;

    private Expr(String text, RowMeta lm, RowMeta rm, int side) {
        this.text = text;
        this.lm = lm;
        this.rm = rm;
        this.side = side;
        lex();
    }

    // ---- entry points

    /** A whole expression (where, addField). */
    static Bound expr(String text, RowMeta meta) {
        Expr x = new Expr(text, meta, null, 0);
        Bound e = x.or();
        x.end();
        return e;
    }

    /** "expr [[AS] alias]"; unqualified names read the given side (0 left, 1 right). */
    static Item item(String text, RowMeta lm, RowMeta rm, int side) {
        Expr x = new Expr(text, lm, rm, side);
        Bound e = x.or();
        String alias = null;
        if (x.acceptKw("AS") || x.peek().kind == 'w' || x.peek().kind == 'q') {
            alias = x.ident();
        }
        x.end();
        return new Item(alias != null ? alias : e.field != null ? e.field : text.trim(), e, false, false);
    }

    /** "expr [ASC|DESC] [NULLS FIRST|LAST]"; nulls sort low by default. */
    static Item sort(String text, RowMeta meta) {
        Expr x = new Expr(text, meta, null, 0);
        Bound e = x.or();
        boolean desc = x.acceptKw("DESC");
        if (!desc) {
            x.acceptKw("ASC");
        }
        boolean nullsFirst = !desc;
        if (x.acceptKw("NULLS")) {
            nullsFirst = x.acceptKw("FIRST");
            if (!nullsFirst) {
                x.expectKw("LAST");
            }
        }
        x.end();
        return new Item(null, e, desc, nullsFirst);
    }

    static Object[] eval(List<Item> items, Object[] l, Object[] r) {
        Object[] out = new Object[items.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.get(i).e.ev.eval(l, r);
        }
        return out;
    }

    static RowMeta meta(List<Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i).name, items.get(i).e.type);
        }
        return new RowMeta(fields);
    }

    /** Sort order of two key values for a sort item. */
    static int sortCmp(Item k, Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null) == k.nullsFirst ? -1 : 1;
        }
        int c = cmp(a, b);
        return k.desc ? -c : c;
    }

    // ---- value semantics

    /** Compares non-null values: numbers (and numeric strings against numbers) as decimals, dates by time, else as text. */
    static int cmp(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } else if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        } else if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return text(a).compareTo(text(b));
    }

    /** Grouping key of a value: numbers of equal value share one key. */
    static Object norm(Object v) {
        return v instanceof Number ? num(v).stripTrailingZeros() : v;
    }

    static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    static BigDecimal num(Object v) {
        BigDecimal d = numOrNull(v);
        if (d == null) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        return d;
    }

    private static BigDecimal numOrNull(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static BigDecimal div(BigDecimal a, BigDecimal b) {
        BigDecimal d = a.divide(b, MathContext.DECIMAL128).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    // ---- tokenizer

    private void lex() {
        String s = text;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                toks.add(new Tok('w', s.substring(st, i), st));
            } else if (Character.isDigit(c)) {
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                toks.add(new Tok('n', s.substring(st, i), st));
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw error("unterminated quote", st);
                    }
                    char d = s.charAt(i++);
                    if (d != c) {
                        sb.append(d);
                    } else if (i < n && s.charAt(i) == c) {
                        sb.append(c);
                        i++;
                    } else {
                        break;
                    }
                }
                toks.add(new Tok(c == '\'' ? 's' : 'q', sb.toString(), st));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
                    toks.add(new Tok('o', two, st));
                    i += 2;
                } else if ("()+-*/%=<>,.".indexOf(c) >= 0) {
                    toks.add(new Tok('o', String.valueOf(c), st));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'", st);
                }
            }
        }
        toks.add(new Tok('e', "", n));
    }

    private IllegalArgumentException error(String msg, int pos) {
        return new IllegalArgumentException("cannot parse '" + text + "' at " + pos + ": " + msg);
    }

    private Tok peek() {
        return toks.get(p);
    }

    private Tok next() {
        Tok t = toks.get(p);
        if (t.kind != 'e') {
            p++;
        }
        return t;
    }

    private boolean isKw(int ahead, String kw) {
        Tok t = toks.get(Math.min(p + ahead, toks.size() - 1));
        return t.kind == 'w' && t.text.equalsIgnoreCase(kw);
    }

    private boolean acceptKw(String kw) {
        if (isKw(0, kw)) {
            p++;
            return true;
        }
        return false;
    }

    private void expectKw(String kw) {
        if (!acceptKw(kw)) {
            throw error("expected " + kw, peek().pos);
        }
    }

    private boolean isOp(String op) {
        return peek().kind == 'o' && peek().text.equals(op);
    }

    private boolean acceptOp(String op) {
        if (isOp(op)) {
            p++;
            return true;
        }
        return false;
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) {
            throw error("expected '" + op + "'", peek().pos);
        }
    }

    private String ident() {
        Tok t = next();
        if (t.kind != 'w' && t.kind != 'q') {
            throw error("expected a name", t.pos);
        }
        return t.text;
    }

    private void end() {
        if (peek().kind != 'e') {
            throw error("unexpected '" + peek().text + "'", peek().pos);
        }
    }

    // ---- parser: or < and < not < comparison/IN/IS < + - < * / % < unary minus < primary

    private static Bound bool(Ev ev) {
        return new Bound(ev, DataType.BooleanType, null);
    }

    private Bound or() {
        Bound a = and();
        while (acceptKw("OR")) {
            Ev x = a.ev;
            Ev y = and().ev;
            a = bool((l, r) -> Boolean.TRUE.equals(x.eval(l, r)) || Boolean.TRUE.equals(y.eval(l, r)));
        }
        return a;
    }

    private Bound and() {
        Bound a = not();
        while (acceptKw("AND")) {
            Ev x = a.ev;
            Ev y = not().ev;
            a = bool((l, r) -> Boolean.TRUE.equals(x.eval(l, r)) && Boolean.TRUE.equals(y.eval(l, r)));
        }
        return a;
    }

    private Bound not() {
        if (acceptKw("NOT")) {
            Ev x = not().ev;
            return bool((l, r) -> {
                Object v = x.eval(l, r);
                return v == null ? null : !Boolean.TRUE.equals(v);
            });
        }
        return predicate();
    }

    private Bound predicate() {
        Bound a = additive();
        Ev x = a.ev;
        Tok t = peek();
        if (t.kind == 'o' && List.of("=", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
            p++;
            Ev y = additive().ev;
            String op = t.text;
            return bool((l, r) -> {
                Object u = x.eval(l, r);
                Object v = y.eval(l, r);
                if (u == null || v == null) {
                    return false;
                }
                int c = cmp(u, v);
                switch (op) {
                    case "=": return c == 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    default: return c != 0;
                }
            });
        }
        boolean negate = isKw(0, "NOT") && isKw(1, "IN");
        if (negate) {
            p++;
        }
        if (acceptKw("IN")) {
            expectOp("(");
            List<Ev> list = new ArrayList<>();
            do {
                list.add(or().ev);
            } while (acceptOp(","));
            expectOp(")");
            return bool((l, r) -> {
                Object u = x.eval(l, r);
                if (u == null) {
                    return false;
                }
                for (Ev e : list) {
                    Object v = e.eval(l, r);
                    if (v != null && cmp(u, v) == 0) {
                        return !negate;
                    }
                }
                return negate;
            });
        }
        if (acceptKw("IS")) {
            boolean notNull = acceptKw("NOT");
            expectKw("NULL");
            return bool((l, r) -> (x.eval(l, r) == null) != notNull);
        }
        return a;
    }

    private Bound additive() {
        Bound a = multiplicative();
        while (isOp("+") || isOp("-")) {
            char op = next().text.charAt(0);
            a = arith(op, a.ev, multiplicative().ev);
        }
        return a;
    }

    private Bound multiplicative() {
        Bound a = unary();
        while (isOp("*") || isOp("/") || isOp("%")) {
            char op = next().text.charAt(0);
            a = arith(op, a.ev, unary().ev);
        }
        return a;
    }

    private static Bound arith(char op, Ev x, Ev y) {
        return new Bound((l, r) -> {
            Object u = x.eval(l, r);
            Object v = y.eval(l, r);
            if (u == null || v == null) {
                return null;
            }
            BigDecimal a = num(u);
            BigDecimal b = num(v);
            switch (op) {
                case '+': return a.add(b);
                case '-': return a.subtract(b);
                case '*': return a.multiply(b);
                case '/': return div(a, b);
                default: return a.remainder(b);
            }
        }, DataType.BigDecimalType, null);
    }

    private Bound unary() {
        if (acceptOp("-")) {
            Bound a = unary();
            Ev x = a.ev;
            return new Bound((l, r) -> {
                Object v = x.eval(l, r);
                return v == null ? null : num(v).negate();
            }, a.type == DataType.LongType ? DataType.BigDecimalType : a.type, null);
        }
        return primary();
    }

    private static Bound constant(Object v, DataType type) {
        return new Bound((l, r) -> v, type, null);
    }

    private Bound primary() {
        Tok t = next();
        switch (t.kind) {
            case 'n':
                if (t.text.contains(".") || t.text.length() > 18) {
                    return constant(new BigDecimal(t.text), DataType.BigDecimalType);
                }
                return constant(Long.parseLong(t.text), DataType.LongType);
            case 's':
                return constant(t.text, DataType.StringType);
            case 'q':
                return acceptOp(".") ? field(t.text, ident()) : field(null, t.text);
            case 'o':
                if (t.text.equals("(")) {
                    Bound e = or();
                    expectOp(")");
                    return e;
                }
                break;
            case 'w':
                String w = t.text.toUpperCase(Locale.ROOT);
                if (w.equals("NULL")) {
                    return constant(null, DataType.UnknownType);
                } else if (w.equals("TRUE") || w.equals("FALSE")) {
                    return constant(w.equals("TRUE"), DataType.BooleanType);
                } else if (w.equals("CASE")) {
                    return caseWhen();
                } else if (acceptOp("(")) {
                    return function(t.text);
                }
                return acceptOp(".") ? field(t.text, ident()) : field(null, t.text);
            default:
                break;
        }
        throw error(t.kind == 'e' ? "unexpected end" : "unexpected '" + t.text + "'", t.pos);
    }

    /** A field of the default side; left./right. pick the side in joins. */
    private Bound field(String qualifier, String name) {
        int s = side;
        if (qualifier != null && rm != null) {
            if (qualifier.equalsIgnoreCase("left")) {
                s = 0;
            } else if (qualifier.equalsIgnoreCase("right")) {
                s = 1;
            }
        }
        RowMeta m = s == 0 ? lm : rm;
        int i = m.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("unknown field: " + (qualifier == null ? name : qualifier + "." + name));
        }
        boolean right = s == 1;
        return new Bound((l, r) -> {
            Object[] a = right ? r : l;
            return a == null ? null : a[i];
        }, m.getField(name).getDataType(), name);
    }

    private Bound caseWhen() {
        Ev operand = isKw(0, "WHEN") ? null : or().ev;
        List<Ev> whens = new ArrayList<>();
        List<Ev> thens = new ArrayList<>();
        DataType type = DataType.UnknownType;
        while (acceptKw("WHEN")) {
            whens.add(or().ev);
            expectKw("THEN");
            Bound b = or();
            thens.add(b.ev);
            type = type == DataType.UnknownType ? b.type : type;
        }
        if (whens.isEmpty()) {
            throw error("expected WHEN", peek().pos);
        }
        Bound otherwise = acceptKw("ELSE") ? or() : constant(null, DataType.UnknownType);
        type = type == DataType.UnknownType ? otherwise.type : type;
        expectKw("END");
        Ev els = otherwise.ev;
        return new Bound((l, r) -> {
            Object x = operand == null ? null : operand.eval(l, r);
            for (int i = 0; i < whens.size(); i++) {
                Object w = whens.get(i).eval(l, r);
                boolean hit = operand == null ? Boolean.TRUE.equals(w)
                        : x != null && w != null && cmp(x, w) == 0;
                if (hit) {
                    return thens.get(i).eval(l, r);
                }
            }
            return els.eval(l, r);
        }, type, null);
    }

    private Bound function(String name) {
        List<Ev> args = new ArrayList<>();
        if (!acceptOp(")")) {
            do {
                args.add(or().ev);
            } while (acceptOp(","));
            expectOp(")");
        }
        int n = args.size();
        switch (name.toUpperCase(Locale.ROOT)) {
            case "SUBSTRING":
                if (n == 2 || n == 3) {
                    return new Bound((l, r) -> substring(args, l, r), DataType.StringType, null);
                }
                break;
            case "CONCAT":
                if (n > 0) {
                    return new Bound((l, r) -> {
                        StringBuilder sb = new StringBuilder();
                        for (Ev e : args) {
                            Object v = e.eval(l, r);
                            if (v == null) {
                                return null;
                            }
                            sb.append(text(v));
                        }
                        return sb.toString();
                    }, DataType.StringType, null);
                }
                break;
            case "FLOOR":
                if (n == 1) {
                    return new Bound((l, r) -> {
                        Object v = args.get(0).eval(l, r);
                        return v == null ? null : num(v).setScale(0, RoundingMode.FLOOR);
                    }, DataType.BigDecimalType, null);
                }
                break;
            default:
                // This stub knows only SUBSTRING, CONCAT and FLOOR and throws for any other
                // function name, while the platform's expression language offers many more
                // functions.
                throw new IllegalArgumentException("unknown function: " + name);
        }
        throw new IllegalArgumentException("wrong number of arguments for function: " + name);
    }

    /** SUBSTRING(s, start[, length]), 1-based. */
    private static Object substring(List<Ev> args, Object[] l, Object[] r) {
        Object s = args.get(0).eval(l, r);
        Object start = args.get(1).eval(l, r);
        Object len = args.size() > 2 ? args.get(2).eval(l, r) : null;
        if (s == null || start == null || (args.size() > 2 && len == null)) {
            return null;
        }
        String str = text(s);
        long from = num(start).longValue() - 1;
        long to = len == null ? str.length() : from + num(len).longValue();
        from = Math.min(Math.max(from, 0), str.length());
        to = Math.min(Math.max(to, from), str.length());
        return str.substring((int) from, (int) to);
    }
}

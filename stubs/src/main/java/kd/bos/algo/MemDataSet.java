// Stands in for the host platform: the in-memory DataSet behind every DataSet the stand-in hands out.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Rows are held eagerly. Every operation reads the rows not yet consumed (consuming them) and gives a new DataSet.
 * Expressions go through {@link Expression}.
 */
class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** The rows not yet consumed; reading them this way consumes them too. */
    private static List<Object[]> takeRows(DataSet ds) {
        List<Object[]> rest = new ArrayList<>();
        if (ds instanceof MemDataSet) {
            MemDataSet m = (MemDataSet) ds;
            rest.addAll(m.rows.subList(m.pos, m.rows.size()));
            m.pos = m.rows.size();
        } else {
            while (ds.hasNext()) {
                rest.add(ds.next().values());
            }
        }
        return rest;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows.subList(pos, rows.size())) {
            copy.add(r.clone());
        }
        return new MemDataSet(rowMeta, copy);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    /** The rows of both, this one's columns; the other's values are taken by position. */
    @Override
    public DataSet union(DataSet other) {
        int n = rowMeta.getFieldCount();
        if (other.getRowMeta().getFieldCount() != n) {
            throw new IllegalArgumentException("union needs the same columns: " + rowMeta + " / " + other.getRowMeta());
        }
        List<Object[]> out = takeRows(this);
        out.addAll(takeRows(other));
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupBy(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new Join(this, right, joinType);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    /** One column per expression, named by its alias (or the field name). */
    @Override
    public DataSet select(String[] exprs) {
        return project(rowMeta, takeRows(this), parseAll(exprs));
    }

    /** The rows for which the expression is true. */
    @Override
    public DataSet filter(String expr) {
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : takeRows(this)) {
            if (Expression.truthy(e.eval(lookup(rowMeta, r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    /** All columns plus one per expression, named by the given alias. */
    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        int n = rowMeta.getFieldCount();
        List<Expression> added = parseAll(exprs);
        Field[] fields = new Field[n + added.size()];
        for (int i = 0; i < n; i++) {
            fields[i] = rowMeta.getField(i);
        }
        for (int i = 0; i < added.size(); i++) {
            fields[n + i] = new Field(aliases[i], added.get(i).getDataType(types(rowMeta)));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : takeRows(this)) {
            Object[] o = new Object[fields.length];
            System.arraycopy(r, 0, o, 0, n);
            Function<String, Object> values = lookup(rowMeta, r);
            for (int i = 0; i < added.size(); i++) {
                o[n + i] = added.get(i).eval(values);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    // ------------------------------------------------------------------ helpers

    static List<Expression> parseAll(String[] exprs) {
        List<Expression> out = new ArrayList<>();
        for (String e : exprs) {
            out.add(Expression.parse(e));
        }
        return out;
    }

    /** Field values of a row (null row: every field null), by name, case-insensitively. */
    static Function<String, Object> lookup(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name);
            return row == null ? null : row[i];
        };
    }

    static Function<String, DataType> types(RowMeta meta) {
        return name -> meta.getField(name).getDataType();
    }

    private static DataSet project(RowMeta meta, List<Object[]> source, List<Expression> exprs) {
        Field[] fields = new Field[exprs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(exprs.get(i).getName(), exprs.get(i).getDataType(types(meta)));
        }
        List<Object[]> out = new ArrayList<>(source.size());
        for (Object[] r : source) {
            Function<String, Object> values = lookup(meta, r);
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = exprs.get(i).eval(values);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    /** A value as a grouping/join key: numbers compare by value, dates by time. */
    static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = Values.toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    // ------------------------------------------------------------------ groupBy

    /** Groups by the key fields (first-seen order); each aggregate column keeps its source field's name. */
    private static final class GroupBy implements GroupbyDataSet {
        private final MemDataSet source;
        private final String[] keys;
        private final List<String> aggFields = new ArrayList<>();
        private final List<String> aggKinds = new ArrayList<>();

        GroupBy(MemDataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggFields.add(field);
            aggKinds.add("sum");
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggFields.add(field);
            aggKinds.add("max");
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta meta = source.rowMeta;
            int[] keyIdx = new int[keys.length];
            Field[] fields = new Field[keys.length + aggFields.size()];
            for (int i = 0; i < keys.length; i++) {
                keyIdx[i] = meta.getFieldIndex(keys[i]);
                fields[i] = new Field(keys[i], meta.getField(keyIdx[i]).getDataType());
            }
            int[] aggIdx = new int[aggFields.size()];
            for (int i = 0; i < aggIdx.length; i++) {
                aggIdx[i] = meta.getFieldIndex(aggFields.get(i));
                DataType t = meta.getField(aggIdx[i]).getDataType();
                if ("sum".equals(aggKinds.get(i)) && t != DataType.LongType && t != DataType.IntegerType) {
                    t = DataType.BigDecimalType;
                }
                fields[keys.length + i] = new Field(aggFields.get(i), t);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : takeRows(source)) {
                List<Object> key = new ArrayList<>(keys.length);
                for (int k : keyIdx) {
                    key.add(keyOf(r[k]));
                }
                Object[] g = groups.get(key);
                if (g == null) {
                    g = new Object[fields.length];
                    for (int i = 0; i < keys.length; i++) {
                        g[i] = r[keyIdx[i]];
                    }
                    groups.put(key, g);
                }
                for (int i = 0; i < aggIdx.length; i++) {
                    Object v = r[aggIdx[i]];
                    int at = keys.length + i;
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(aggKinds.get(i))) {
                        g[at] = g[at] == null ? Expression.arith('+', 0L, v) : Expression.arith('+', g[at], v);
                    } else if (g[at] == null || Values.compare(v, g[at]) > 0) {
                        g[at] = v;
                    }
                }
            }
            return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
        }
    }

    // ------------------------------------------------------------------ join

    /**
     * Inner, left or full join on the on(...) pairs (all must match; a null key matches nothing). A missing side
     * gives null values. select(left, right) evaluates each list on its own side; select(fields) looks a name up
     * on the left first, then on the right. Without select, all left then all right columns.
     */
    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String> leftKeys = new ArrayList<>();
        private final List<String> rightKeys = new ArrayList<>();
        private String[] selectBoth;
        private String[] selectLeft;
        private String[] selectRight;

        Join(MemDataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKeys.add(leftField);
            rightKeys.add(rightField);
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.selectBoth = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.selectLeft = leftFields;
            this.selectRight = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta lm = left.getRowMeta();
            RowMeta rm = right.getRowMeta();
            List<Object[]> lrows = takeRows(left);
            List<Object[]> rrows = takeRows(right);
            Map<List<Object>, List<Integer>> index = new LinkedHashMap<>();
            for (int i = 0; i < rrows.size(); i++) {
                List<Object> key = key(rm, rightKeys, rrows.get(i));
                if (key != null) {
                    index.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
                }
            }
            List<Object[][]> pairs = new ArrayList<>();
            boolean[] rightUsed = new boolean[rrows.size()];
            for (Object[] l : lrows) {
                List<Object> key = key(lm, leftKeys, l);
                List<Integer> matches = key == null ? null : index.get(key);
                if (matches != null) {
                    for (int i : matches) {
                        rightUsed[i] = true;
                        pairs.add(new Object[][]{l, rrows.get(i)});
                    }
                } else if (type != JoinType.INNER) {
                    pairs.add(new Object[][]{l, null});
                }
            }
            if (type == JoinType.FULL) {
                for (int i = 0; i < rrows.size(); i++) {
                    if (!rightUsed[i]) {
                        pairs.add(new Object[][]{null, rrows.get(i)});
                    }
                }
            }

            List<Expression> exprs = new ArrayList<>();
            List<Integer> sides = new ArrayList<>();
            if (selectBoth != null) {
                for (Expression e : parseAll(selectBoth)) {
                    exprs.add(e);
                    sides.add(2);
                }
            } else {
                String[] ls = selectLeft != null ? selectLeft : lm.getFieldNames();
                String[] rs = selectRight != null ? selectRight : (selectLeft != null ? new String[0] : rm.getFieldNames());
                for (Expression e : parseAll(ls)) {
                    exprs.add(e);
                    sides.add(0);
                }
                for (Expression e : parseAll(rs)) {
                    exprs.add(e);
                    sides.add(1);
                }
            }
            Field[] fields = new Field[exprs.size()];
            for (int i = 0; i < fields.length; i++) {
                int side = sides.get(i);
                Function<String, DataType> t = side == 0 ? types(lm) : side == 1 ? types(rm)
                        : name -> (lm.findFieldIndex(name) >= 0 ? lm : rm).getField(name).getDataType();
                fields[i] = new Field(exprs.get(i).getName(), exprs.get(i).getDataType(t));
            }
            List<Object[]> out = new ArrayList<>(pairs.size());
            for (Object[][] p : pairs) {
                Function<String, Object> lv = lookup(lm, p[0]);
                Function<String, Object> rv = lookup(rm, p[1]);
                Function<String, Object> both = name -> lm.findFieldIndex(name) >= 0 ? lv.apply(name) : rv.apply(name);
                Object[] o = new Object[fields.length];
                for (int i = 0; i < o.length; i++) {
                    int side = sides.get(i);
                    o[i] = exprs.get(i).eval(side == 0 ? lv : side == 1 ? rv : both);
                }
                out.add(o);
            }
            return new MemDataSet(new RowMeta(fields), out);
        }

        private static List<Object> key(RowMeta meta, List<String> names, Object[] row) {
            List<Object> key = new ArrayList<>(names.size());
            for (String n : names) {
                Object v = row[meta.getFieldIndex(n)];
                if (v == null) {
                    return null;
                }
                key.add(keyOf(v));
            }
            return key;
        }
    }
}

// Stands in for the host platform: the in-memory DataSet behind every DataSet the stand-in hands out.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** The rows not yet consumed; reading them this way consumes them too. */
    List<Object[]> takeRows() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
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

    @Override
    public DataSet union(DataSet other) {
        throw new UnsupportedOperationException("union: not yet in the stand-in");
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        throw new UnsupportedOperationException("groupBy: not yet in the stand-in");
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        throw new UnsupportedOperationException("join: not yet in the stand-in");
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    @Override
    public DataSet select(String[] exprs) {
        throw new UnsupportedOperationException("select: not yet in the stand-in");
    }

    @Override
    public DataSet select(String exprs) {
        throw new UnsupportedOperationException("select: not yet in the stand-in");
    }

    @Override
    public DataSet filter(String expr) {
        throw new UnsupportedOperationException("filter: not yet in the stand-in");
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        throw new UnsupportedOperationException("addFields: not yet in the stand-in");
    }
}

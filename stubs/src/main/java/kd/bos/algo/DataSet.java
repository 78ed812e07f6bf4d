// Stands in for the host platform: a set of rows with a RowMeta. Iterating consumes it; copy() gives an independent one.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    /** An independent DataSet of the rows not yet consumed. */
    DataSet copy();

    /** True when no rows are left to read. */
    boolean isEmpty();

    DataSet union(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType joinType);

    JoinDataSet fullJoin(DataSet right);

    DataSet select(String[] exprs);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);
}

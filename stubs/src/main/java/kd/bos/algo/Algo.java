// Stands in for the host platform: the DataSet engine entry; builds in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new Builder(rowMeta);
    }

    private static final class Builder implements DataSetBuilder {
        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public DataSetBuilder append(Object[] values) {
            Object[] row = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < row.length && i < values.length; i++) {
                row[i] = rowMeta.getField(i).getDataType().convert(values[i]);
            }
            rows.add(row);
            return this;
        }

        @Override
        public DataSet build() {
            return new MemDataSet(rowMeta, new ArrayList<>(rows));
        }
    }
}

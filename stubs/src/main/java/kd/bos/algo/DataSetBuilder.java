// Stands in for the host platform: collects rows (values in RowMeta column order) into an in-memory DataSet.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSet build();
}

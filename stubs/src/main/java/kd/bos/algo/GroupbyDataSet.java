// Stands in for the host platform: a DataSet grouping in progress (groupBy(...).sum/max(...).finish()).
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}

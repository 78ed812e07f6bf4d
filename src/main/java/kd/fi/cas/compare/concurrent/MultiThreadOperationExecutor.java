package kd.fi.cas.compare.concurrent;

import java.util.List;
import java.util.function.Function;

/**
 * Runs an operation over the data on a given number of worker threads: the data is cut into that
 * many even parts, and the outputs are joined in input order.
 */
public class MultiThreadOperationExecutor {

    public <T, R> List<R> doBatchOperation(List<T> dataList, int threadCount, Function<List<T>, List<R>> operation) {
        int threads = Math.max(threadCount, 1);
        int size = dataList == null ? 0 : dataList.size();
        // Ceiling division, for example 10 items on 3 threads gives batches of 4, 4 and 2. An
        // empty or null list still gives size 1.
        int batchSize = Math.max((size + threads - 1) / threads, 1);
        return new SplitThreadOperationExecutor<T, R>().doBatchOperation(dataList, batchSize, operation);
    }
}

/*
 * Runs a list-to-list function over consecutive slices of the input on a pool created for each
 * call, and concatenates the outputs in slice order. The pool has at most eight threads and is
 * shut down before the call returns. When slices fail, the first failure in slice order is
 * rethrown: a runtime exception as is, anything else wrapped in a business exception.
 */
package kd.fi.cas.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Splits the data into batches of a given size, runs the operation on each batch in parallel
 * (each worker carries the caller's request context) and joins the outputs in batch order.
 */
public class SplitThreadOperationExecutor<T, R> {

    private static final Log log = LogFactory.getLog(SplitThreadOperationExecutor.class);

    private static final int MAX_THREADS = 8;

    public List<R> doBatchOperation(List<T> dataList, int batchSize, Function<List<T>, List<R>> operation) {
        List<R> resultList = new ArrayList<>();
        if (dataList == null || dataList.isEmpty()) {
            return resultList;
        }
        // A batch size below 1 counts as 1. Example: 10 items with size 4 give the slices [0,4),
        // [4,8) and [8,10), run on three threads.
        int size = Math.max(batchSize, 1);
        List<List<T>> batches = new ArrayList<>();
        for (int start = 0; start < dataList.size(); start += size) {
            // Copying detaches each batch from the caller's list, which a subList view would still
            // depend on.
            batches.add(new ArrayList<>(dataList.subList(start, Math.min(start + size, dataList.size()))));
        }
        // Captured on the calling thread and set inside each task, so the operation runs under the
        // caller's request context.
        RequestContext context = RequestContext.get();
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(batches.size(), MAX_THREADS));
        try {
            List<Future<List<R>>> futures = new ArrayList<>(batches.size());
            for (List<T> batch : batches) {
                futures.add(pool.submit(() -> {
                    RequestContext.set(context);
                    return operation.apply(batch);
                }));
            }
            for (Future<List<R>> future : futures) {
                // Waiting in submission order keeps the output in input order; a null part adds
                // nothing.
                List<R> part = future.get();
                if (part != null) {
                    resultList.addAll(part);
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            log.error("batch operation failed", cause);
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.valueOf(cause));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(String.valueOf(e));
        } finally {
            // shutdown lets batches already submitted run to completion; it does not cancel them
            // after a failure.
            pool.shutdown();
        }
        return resultList;
    }
}

package kd.fi.cas.business.writeback;

import java.util.Collections;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 批量反写分布式事务服务（fi/cas/BatchWriteBackTxService）：异步执行白名单源单的反写任务。
 * Each task gets a new consumer of its class and a task record, as on the inline path of
 * {@link WriteBackTaskHelper#batchAddRealtimeTaskList}; the first failure is recorded and stops
 * the rest, and is thrown back to the transaction.
 */
public class BatchWriteBackTxService {

    private static final Log log = LogFactory.getLog(BatchWriteBackTxService.class);

    public Object execute(Object param) {
        TxServiceParam txParam = (TxServiceParam) param;
        for (WriteBackTask task : txParam.getWriteBackTaskList()) {
            WriteBackTaskConsumer consumer;
            try {
                // Each task gets a new consumer built from its class name, so every consumer class
                // needs a public no-argument constructor. If the class cannot be loaded or
                // instantiated, the exception is thrown wrapped, before any task record is
                // written.
                consumer = (WriteBackTaskConsumer) Class.forName(task.getConsumerString()).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            try {
                Object result = consumer.consumeTask(task);
                WriteBackTaskHelper.recordSucc(Collections.singletonList(task), result);
            } catch (RuntimeException e) {
                log.info("BatchWriteBackTxService 反写失败：" + e.getMessage());
                WriteBackTaskHelper.recordException(Collections.singletonList(task), e);
                // Rethrowing stops the remaining tasks. Tasks already consumed in this loop keep
                // their success records.
                throw e;
            }
        }
        return null;
    }
}

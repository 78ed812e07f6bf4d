package kd.fi.cas.business.writeback;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 反写任务消费者：执行一个反写任务，返回目标服务的结果。
 * Concrete consumers are created by reflection, so each needs a public no-argument constructor.
 * Failures are thrown unchecked; the caller records them on the task record.
 */
public abstract class WriteBackTaskConsumer {

    /**
     * Returns the target service's result. Failures are thrown unchecked for the caller to record.
     */
    public abstract Object consumeTask(WriteBackTask task);
}

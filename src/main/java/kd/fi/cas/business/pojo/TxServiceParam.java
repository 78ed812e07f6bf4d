/*
 * A serializable carrier for a batch of write-back tasks handed to the distributed transaction
 * service. The list is stored and returned as given, and is null until set.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 分布式事务服务参数：一批反写任务。
 */
public class TxServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<WriteBackTask> writeBackTaskList;

    public List<WriteBackTask> getWriteBackTaskList() {
        return writeBackTaskList;
    }

    public void setWriteBackTaskList(List<WriteBackTask> writeBackTaskList) {
        this.writeBackTaskList = writeBackTaskList;
    }
}

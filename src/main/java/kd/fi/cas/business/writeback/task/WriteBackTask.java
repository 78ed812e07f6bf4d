/*
 * Holds what a consumer needs to run one write-back, and builds the task record that callers
 * complete with the outcome and save. Either billPk or billPks identifies the bills;
 * WriteBackConfigInvoker treats a non-null billPks as a batch and splits it into per-bill copies.
 * entrys is transient, so it is lost whenever the task goes through Java serialization.
 */
package kd.fi.cas.business.writeback.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 反写任务：一张单据（或一批单据）向源单的一次反写。
 * It travels to the asynchronous batch service, so it is serializable; the consumer is kept by
 * class name there.
 */
public class WriteBackTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 反写任务记录实体
     */
    public static final String ENTITY_NAME = "cas_writebacktask";

    private Long billPk;
    private Long[] billPks;
    private String entityKey;
    private String sourceEntityKey;
    private WriteBackOperateEnum operation;
    /**
     * Kept as a class name rather than a Class so the task stays serializable and the consumer can
     * be created with Class.forName where the task is run.
     */
    private String consumerString;
    /**
     * Values must be serializable for the task to serialize. The config invoker copies these
     * entries before it sets its fixed keys.
     */
    private Map<String, Object> customParams;
    private transient DynamicObjectCollection entrys;

    public Long getBillPk() {
        return billPk;
    }

    public void setBillPk(Long billPk) {
        this.billPk = billPk;
    }

    public Long[] getBillPks() {
        return billPks;
    }

    public void setBillPks(Long[] billPks) {
        this.billPks = billPks;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public void setOperation(WriteBackOperateEnum operation) {
        this.operation = operation;
    }

    /**
     * Only the name is stored, and null clears it. The class must load by that name and have a
     * public no-argument constructor wherever the task is consumed.
     */
    public void setConsumer(Class<? extends WriteBackTaskConsumer> consumer) {
        this.consumerString = consumer == null ? null : consumer.getName();
    }

    public String getConsumerString() {
        return consumerString;
    }

    public void setConsumerString(String consumerString) {
        this.consumerString = consumerString;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public DynamicObjectCollection getEntrys() {
        return entrys;
    }

    public void setEntrys(DynamicObjectCollection entrys) {
        this.entrys = entrys;
    }

    /**
     * A new task record carrying what identifies this task; the caller adds the outcome
     * (result, exception, exception_tag, lastexecutetime) and saves it.
     */
    public DynamicObject toDynamicObject() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // billid comes from billPk alone, so for a task built only with billPks it stays null.
        record.set("billid", billPk);
        record.set("entitykey", entityKey);
        record.set("sourceentitykey", sourceEntityKey);
        // Stores the enum's value string, or null when no operation is set.
        record.set("operation", operation == null ? null : operation.getValue());
        record.set("consumer", consumerString);
        return record;
    }
}

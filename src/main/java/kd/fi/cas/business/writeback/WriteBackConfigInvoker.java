/*
 * Turns one write-back task into the argument array for a dispatched business service call and
 * returns that call's result. consumeTask picks the list form when the task carries several bill
 * ids and the single-map form otherwise. buildParam assembles each bill's map, loading the bill
 * only when the custom parameters hold none. getService then resolves the four-part target from a
 * property table that is loaded once and shared by all instances through a static field. A missing
 * bill or a missing or malformed mapping throws a business exception, so the task fails.
 */
package kd.fi.cas.business.writeback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 按配置反写：把任务的单据整理成反写参数，调用源单所在应用的反写服务。
 * The service per source entity comes from the mapping the module ships,
 * {@code writeback-services.properties}: {@code <source entity>=<cloud>,<app>,<service>,<method>}.
 * Subclasses change only the arguments ({@link #getInvokeParams}, {@link #getInvokeParamsList}).
 */
public class WriteBackConfigInvoker extends WriteBackTaskConsumer {

    private static final Log log = LogFactory.getLog(WriteBackConfigInvoker.class);

    private static final String CONFIG_FILE = "writeback-services.properties";

    /**
     * Cached mapping that loadServices fills lazily; it is volatile so the double-checked lock
     * below publishes the fully loaded table to other threads.
     */
    private static volatile Properties services;

    @Override
    public Object consumeTask(WriteBackTask task) {
        Object[] args;
        // A non-null billPks takes precedence, and then the batch task's own billPk and entrys are
        // not used, because splitTask copies neither entrys nor the batch's billPk.
        if (task.getBillPks() != null) {
            args = getInvokeParamsList(splitTask(task));
        } else {
            args = getInvokeParams(task);
        }
        // The service is looked up only after the arguments are built, so a bill that no longer
        // exists is reported before a missing mapping is.
        String[] service = getService(task.getSourceEntityKey());
        log.info("反写源单" + task.getSourceEntityKey() + "，服务：" + String.join(",", service));
        return DispatchServiceHelper.invokeBizService(service[0], service[1], service[2], service[3], args);
    }

    /**
     * One map per bill: the bill under "info" (as a one-element array), the operation under
     * "operate", the task's own parameters next to them, and the chosen entry rows under "entrys".
     */
    protected Object[] getInvokeParams(WriteBackTask task) {
        return new Object[]{buildParam(task)};
    }

    /**
     * All bills' maps go into one list, passed as the single argument.
     */
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        List<Map<String, Object>> params = new ArrayList<>(taskList.size());
        for (WriteBackTask task : taskList) {
            params.add(buildParam(task));
        }
        return new Object[]{params};
    }

    private Map<String, Object> buildParam(WriteBackTask task) {
        Map<String, Object> param = new HashMap<>(8);
        // Custom parameters are copied first so the fixed keys below overwrite same-named entries.
        // The one exception is a DynamicObject already under info, which is reused instead of
        // loading the bill.
        if (task.getCustomParams() != null) {
            param.putAll(task.getCustomParams());
        }
        Object info = param.get("info");
        // Example: customParams {info: someBill} skips the database load; with info absent, or
        // holding any other type, the bill billPk of entityKey is loaded.
        DynamicObject bill = info instanceof DynamicObject ? (DynamicObject) info : loadBill(task);
        param.put("info", new Object[]{bill});
        // getOperation must be set, or this line throws a NullPointerException.
        param.put("operate", task.getOperation().getValue());
        DynamicObjectCollection entrys = task.getEntrys();
        // entrys is transient on the task, so a task that went through Java serialization arrives
        // with null here and the entrys key is left out.
        if (entrys != null) {
            param.put("entrys", entrys.toArray(new DynamicObject[0]));
        }
        return param;
    }

    protected static DynamicObject loadBill(WriteBackTask task) {
        // Only the first loaded object is used. An empty result raises a business exception naming
        // the entity key and bill id.
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{task.getBillPk()},
                EntityMetadataCache.getDataEntityType(task.getEntityKey()));
        if (bills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("反写单据不存在：{0}，id：{1}。", "WriteBackConfigInvoker_1",
                    "fi-cas-business", new Object[]{task.getEntityKey(), task.getBillPk()}));
        }
        return bills[0];
    }

    /**
     * A batch task (several bill ids) becomes one task per bill with the same settings.
     */
    private static List<WriteBackTask> splitTask(WriteBackTask batchTask) {
        List<WriteBackTask> taskList = new ArrayList<>(batchTask.getBillPks().length);
        for (Long billPk : batchTask.getBillPks()) {
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(billPk);
            task.setEntityKey(batchTask.getEntityKey());
            task.setSourceEntityKey(batchTask.getSourceEntityKey());
            task.setOperation(batchTask.getOperation());
            task.setConsumerString(batchTask.getConsumerString());
            // The copies share one customParams map, but buildParam only reads it into a fresh
            // map, so one bill's parameters never leak into another's.
            task.setCustomParams(batchTask.getCustomParams());
            taskList.add(task);
        }
        return taskList;
    }

    /**
     * cloud, app, service and method of the source entity's write-back service.
     */
    private static String[] getService(String sourceEntity) {
        // A null source entity skips the lookup and goes straight to the not-configured error.
        String value = sourceEntity == null ? null : loadServices().getProperty(sourceEntity);
        String[] service = value == null ? null : value.split(",");
        // Exactly four comma-separated parts are required. For example, "a, b, c, d" passes and is
        // trimmed to a, b, c and d, while an absent key, three parts or five parts throw; split
        // drops trailing empties, so "a,b,c," counts as three.
        if (service == null || service.length != 4) {
            throw new KDBizException(ResManager.loadKDString("源单{0}没有配置反写服务。", "WriteBackConfigInvoker_0",
                    "fi-cas-business", new Object[]{sourceEntity}));
        }
        for (int i = 0; i < service.length; i++) {
            service[i] = service[i].trim();
        }
        return service;
    }

    private static Properties loadServices() {
        if (services == null) {
            synchronized (WriteBackConfigInvoker.class) {
                // Second check under the class lock, so only the first caller reads the resource.
                // A missing resource leaves an empty table, and every lookup then fails in
                // getService rather than here.
                if (services == null) {
                    Properties props = new Properties();
                    try (InputStream in = WriteBackConfigInvoker.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                        if (in != null) {
                            props.load(in);
                        }
                    } catch (IOException e) {
                        throw new KDBizException(e.getMessage());
                    }
                    // Assigned only after loading completes, so no thread sees a half-filled
                    // table. An IOException leaves the field null, so the next call tries again.
                    services = props;
                }
            }
        }
        return services;
    }
}

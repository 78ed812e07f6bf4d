/*
 * Runs write-back tasks that push changes from cash pay, receipt and agent-pay bills back to their
 * source bills, and saves each run's outcome as a task row. Each entry point builds WriteBackTask
 * objects and, on most paths, first runs an fpm quick sync through SyncStatusManager for source
 * bills whose type has a mapping config; a failure there is only logged. It then creates the given
 * consumer class and calls consumeTask. Results are saved in new transactions, so they do not
 * depend on the caller's transaction. The batch path reads a whitelist from cas_extend_config and
 * sends whitelisted, non-delete source entities to an asynchronous distributed transaction instead
 * of running them inline.
 */
package kd.fi.cas.business.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackTaskHelper {
    private final static Log logger = LogFactory.getLog(WriteBackTaskHelper.class);


    /**
     * Uses WriteBackConfigInvoker as the consumer and an empty param map, and drops the consumer's
     * result.
     */
    public static <T extends WriteBackTaskConsumer> void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation) {
        addRealtimeTask(bill, sourceEntity, operation, WriteBackConfigInvoker.class);
    }

    /**
     * Passes a fresh HashMap because the five-argument overload writes an "operate" key into the
     * map it receives.
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer) {
        return addRealtimeTask(bill, sourceEntity, operation, taskConsumer, new HashMap<>());
    }

    /**
     * Handles a single bill. The bill's primary key must be a Long because of the cast below. The
     * param map must be mutable, since the caller's own map gains the "operate" key. The method
     * returns the consumer's result, or rethrows its exception after the failure is recorded.
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String, Object> param) {
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        WriteBackTask task = new WriteBackTask();
        task.setBillPk((Long) bill.getPkValue());
        String entityName = bill.getDataEntityType().getName();
        task.setEntityKey(entityName);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        param.put("operate", operation.getValue());
        task.setCustomParams(param);
        WriteBackTaskConsumer consumerInstance = null;
        // fpm快速反写
        try {
            // The fpm sync runs before the consumer. Any exception from it is logged and
            // swallowed, so a sync failure never blocks the write-back itself.
            Map<String, List<Long>> sourceBillInfo = new HashMap<>(8);
            fillSourceInfoMap(sourceBillInfo, entityName, Collections.singletonList(bill));
            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }
        try {
            // newInstance needs an accessible no-arg constructor. If it fails, the error is
            // wrapped and thrown before any task row is written.
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        writeBackTaskList.add(task);
        try {
            Object result = consumerInstance.consumeTask(task);
            // recordSucc saves in its own new transaction and only logs its own save errors, so a
            // failed record does not hide a successful result.
            recordSucc(writeBackTaskList, result);
            return result;
        } catch (Exception e) {
            // Failure records are written on another thread that carries the request context, so
            // the caller's transaction rolling back on the rethrow below cannot undo them.
            ThreadPools.executeOnceIncludeRequestContext("logResponseException", () -> {
                logger.info("反写失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                recordException(writeBackTaskList, e);
            });
            throw e;
        }

    }

    /**
     * Groups source bill ids by source bill type, appending to the lists already in the map. Bills
     * of unsupported entities, with a blank source type or with a source id of 0, are skipped, and
     * duplicates are kept. For example, three pay bills with (type A, 5), (type A, 5) and (blank,
     * 9) give {A: [5, 5]}.
     */
    private static void fillSourceInfoMap(Map<String, List<Long>> sourceBillInfo, String entityName, List<DynamicObject> dataList) {
        for (DynamicObject data : dataList) {
            // Both property names depend only on entityName, so every bill in the list resolves
            // the same pair.
            String sourceTypeProp = getSourceTypeKey(entityName);
            String sourceIdProp = getSourceIdKey(entityName);
            if (sourceTypeProp == null || sourceIdProp == null) {
                continue;
            }
            String sourceBillType = data.getString(sourceTypeProp);
            long sourceId = data.getLong(sourceIdProp);
            if (EmptyUtil.isEmpty(sourceBillType) || sourceId == 0) {
                continue;
            }
            List<Long> sourceIdList = sourceBillInfo.computeIfAbsent(sourceBillType, key -> new ArrayList<>(10));
            sourceIdList.add(sourceId);
        }
    }

    /**
     * Names the source-type field for the three supported cash entities; all three use
     * "sourcebilltype". A null result makes callers skip the fpm sync for that entity.
     */
    private static String getSourceTypeKey(String entityName) {
        if ("cas_agentpaybill".equals(entityName)) {
            return "sourcebilltype";
        } else if ("cas_paybill".equals(entityName)) {
            return "sourcebilltype";
        } else if ("cas_recbill".equals(entityName)) {
            return "sourcebilltype";
        }
        return null;
    }

    /**
     * Agent pay bills keep the source id in the header field "hsourcebillid", while pay and
     * receipt bills use "sourcebillid".
     */
    private static String getSourceIdKey(String entityName) {
        if ("cas_agentpaybill".equals(entityName)) {
            return "hsourcebillid";
        } else if ("cas_paybill".equals(entityName)) {
            return "sourcebillid";
        } else if ("cas_recbill".equals(entityName)) {
            return "sourcebillid";
        }
        return null;
    }

    /**
     * For each source bill type, loads its metadata and gets the cash write-back sync manager.
     * Types without a business mapping config are skipped. For the others, writeBack receives
     * every collected id and is then followed by commit.
     */
    private static void fpmCollectSync(Map<String, List<Long>> sourceBillInfo) {
        for (Map.Entry<String, List<Long>> entry : sourceBillInfo.entrySet()) {
            String sourceType = entry.getKey();
            // 加载源单元数据
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceType);
            SyncStatusManager syncMgr = SyncStatusManager.getCasWriteBackManager(mainEntityType);
            // 判断是否有业务映射配置
            if (!syncMgr.hasConfig()) {
                continue;
            }
            syncMgr.writeBack(entry.getValue());
            syncMgr.commit();
        }
    }

    /**
     * Batch entry. It returns null on every path, including null or empty input, so consumer
     * results never reach the caller. An exception from an inline group stops the remaining groups
     * and propagates out of the method.
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTaskList(List<WriteBackTaskInfo> writeBackTaskInfoList, WriteBackOperateEnum operation, Class<T> taskConsumer) {
        if (null == writeBackTaskInfoList || writeBackTaskInfoList.size() == 0) {
            return null;
        }
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        for (WriteBackTaskInfo writeBackTaskInfo : writeBackTaskInfoList) {
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(writeBackTaskInfo.getBillId());
            task.setEntityKey(writeBackTaskInfo.getDataEntity());
            task.setSourceEntityKey(writeBackTaskInfo.getSourceEntity());
            task.setOperation(operation);
            // Stores the consumer as a class name string instead of a Class, unlike the
            // single-bill path.
            task.setConsumerString(taskConsumer.getName());
            task.setCustomParams(writeBackTaskInfo.getParam());
            // The four pay-schedule values are added only when the info has a param map; an info
            // with a null param gets none of them.
            if (writeBackTaskInfo.getParam() != null) {
                writeBackTaskInfo.getParam().put("payScheRelease", writeBackTaskInfo.getPayScheRelease());
                writeBackTaskInfo.getParam().put("isPayScheBack", writeBackTaskInfo.getIsPayScheBack());
                writeBackTaskInfo.getParam().put("payScheOPType", writeBackTaskInfo.getPayScheOPType());
                writeBackTaskInfo.getParam().put("delPayApplyBillIds", writeBackTaskInfo.getDelPayApplyBillIds());
            }
            writeBackTaskList.add(task);
        }
        try {
            Map<String, List<Long>> sourceBillInfo = new HashMap<>(8);
            // Collectors.groupingBy throws if any info has a null data entity. Because that
            // happens inside this try, the whole fpm sync is then skipped and only logged.
            Map<String, List<WriteBackTaskInfo>> taskMap = writeBackTaskInfoList.stream().collect(Collectors.groupingBy(WriteBackTaskInfo::getDataEntity));
            for (Map.Entry<String, List<WriteBackTaskInfo>> taskEntry : taskMap.entrySet()) {
                String entityName = taskEntry.getKey();
                String sourceTypeProp = getSourceTypeKey(entityName);
                String sourceIdProp = getSourceIdKey(entityName);
                if (sourceTypeProp == null || sourceIdProp == null) {
                    continue;
                }
                // 参数中已带单据数据时直接使用
                List<DynamicObject> currBillList = taskEntry.getValue().stream().filter(taskInfo -> !CollectionUtils.isEmpty(taskInfo.getParam()))
                        .map(taskInfo -> taskInfo.getParam().get("info"))
                        .filter(Objects::nonNull)
                        .map(value -> (DynamicObject) value)
                        .collect(Collectors.toList());
                // Loading is the fallback only when no info in this group carried an "info" bill.
                // If even one did, only the carried bills are used for the group, and the others
                // are not loaded.
                if (CollectionUtils.isEmpty(currBillList)) {
                    // 没有单据数据时根据单据id查询
                    Object[] idArr = taskEntry.getValue().stream().map(WriteBackTaskInfo::getBillId).distinct().toArray();
                    // Loads only the source id and source type fields, for the distinct bill ids
                    // of the group.
                    DynamicObject[] loadedBills = BusinessDataServiceHelper.load(entityName, String.join(",", sourceIdProp, sourceTypeProp), new QFilter[]{new QFilter("id", "in", idArr)});
                    currBillList = Arrays.asList(loadedBills);
                }
                fillSourceInfoMap(sourceBillInfo, entityName, currBillList);
            }
            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }
        // 实时反写白名单配置
        QFilter payWriteNumber = new QFilter("number", "=", "fi.cas.writeback.whitelist");
        QFilter enable = new QFilter("enable", "=", "1");
        // Looks up the enabled whitelist config. Its configvalue is read as a JSON array of source
        // entity keys, such as ["x","y"]. If no enabled config exists, whiteList stays null and
        // every group runs inline.
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingle("cas_extend_config", "configvalue", new QFilter[]{payWriteNumber, enable});
        List<String> whiteList = null;
        if (null != payWriteConfig) {
            String configvalue = payWriteConfig.getString("configvalue");
            whiteList = JSON.parseArray(configvalue, String.class);
        }
        // Groups tasks by source entity so each entity takes either the async or the inline route
        // as a whole. This grouping is outside the try, so a null source entity key makes
        // groupingBy throw to the caller.
        Map<String, List<WriteBackTask>> taskListMap = writeBackTaskList.stream().collect(Collectors.groupingBy(task -> task.getSourceEntityKey()));
        // Copied into an effectively final local so the lambda below can read it.
        List<String> finalWhiteList = whiteList;
        taskListMap.forEach((sourceEntity, writeTaskList) -> {
            // 白名单中的源单据且非删除操作，异步处理
            if (CasHelper.isNotEmpty(finalWhiteList) && finalWhiteList.contains(sourceEntity) && !operation.getValue().equals("delete")) {
                // On the async route, the whole group is handed to BatchWriteBackTxService inside
                // TxServiceParam. No consumer is created here and no task row is saved here; the
                // tasks carry only the consumer class name set above.
                TxServiceParam txParam = new TxServiceParam();
                txParam.setWriteBackTaskList(writeTaskList);
                //开启独立事物并强制异步
                ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                // The bill ids, as strings, become the session's business info, which identifies
                // the bills this distributed transaction covers.
                List<String> billIdList = writeTaskList.stream().map(task -> task.getBillPk().toString()).collect(Collectors.toList());
                // 配置业务类型
                ECGlobalSession.setBusinessType("batchwrite");
                ECGlobalSession.setBusinessInfo(billIdList);
                ECGlobalSession.setAsync(true);
                // 注册分布式事务
                ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", txParam, sourceEntity, "");
            } else {
                // On the inline route, tasks run in order and collect one row each. The first
                // failure adds its error row and rethrows, and the finally block then saves
                // whatever was collected. Example: for t1, t2 and t3, if t2 fails, rows for t1
                // (result "1") and t2 (result "0") are saved. t3 is neither run nor recorded, and
                // groups not yet reached in forEach are skipped.
                List<DynamicObject> writeBackTaskDbList = new ArrayList<>(10);
                try {
                    for (WriteBackTask task : writeTaskList) {
                        WriteBackTaskConsumer consumerInstance = null;
                        try {
                            // A new consumer instance is created for each task, so consumers keep
                            // no state from one task to the next.
                            consumerInstance = taskConsumer.newInstance();
                        } catch (InstantiationException | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            Object result = consumerInstance.consumeTask(task);
                            writeBackTaskDbList.add(processSuccessWriteBackTask(task, result));
                        } catch (Exception e) {
                            writeBackTaskDbList.add(processErrorWriteBackTask(task, e));
                            throw e;
                        }
                    }
                } finally {
                    saveWriteBackTaskList(writeBackTaskDbList);
                }
            }
        });
        return null;
    }

    /**
     * Builds an unsaved success row with result "1". The consumer result, serialized to JSON, goes
     * into the "exception" field. If serialization fails, the serializer's error message is stored
     * instead.
     */
    private static DynamicObject processSuccessWriteBackTask(WriteBackTask task, Object result) {
        DynamicObject writeBackTask = task.toDynamicObject();
        writeBackTask.set("lastexecutetime", new Date());
        writeBackTask.set("result", "1");

        String message = "";
        try {
            if (result instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) result;
                message = JSONObject.toJSONString(operationResult);
            } else {
                message = JSONObject.toJSONString(result);
            }
        } catch (Exception e) {
            // 序列化失败时记录异常信息
            message = e.getMessage();
        }
        logger.info("反写返回信息" + message);
        // The "exception" property is cast to TextProp, and its declared max length caps the
        // stored message. For example, with a limit of 255, a 300-character message keeps its
        // first 255 characters.
        TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
        int maxLength = property.getMaxLenth();
        if (message != null && message.length() > maxLength) {
            message = message.substring(0, maxLength);
        }
        writeBackTask.set("exception", message);
        return writeBackTask;
    }

    /**
     * Builds an unsaved failure row with result "0". The exception message is truncated to the
     * field length and may be null. The full stack trace goes into "exception_tag" without
     * truncation.
     */
    private static DynamicObject processErrorWriteBackTask(WriteBackTask task, Exception exc) {
        DynamicObject writeBackTask = task.toDynamicObject();
        writeBackTask.set("lastexecutetime", new Date());
        writeBackTask.set("result", "0");
        String message = exc.getMessage();
        logger.info("反写返回信息" + message);
        TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
        int maxLength = property.getMaxLenth();
        if (message != null && message.length() > maxLength) {
            message = message.substring(0, maxLength);
        }
        writeBackTask.set("exception", message);
        writeBackTask.set("exception_tag", getStackTraceMessage(exc));
        return writeBackTask;
    }

    /**
     * Saves in a requiresNew transaction, so the rows persist even if the caller's transaction
     * later rolls back. Save errors are rolled back and logged, not thrown, so the consumer
     * exception rethrown from the inline finally block is not replaced. An empty list skips the
     * save.
     */
    private static void saveWriteBackTaskList(List<DynamicObject> writeBackTaskList) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (EmptyUtil.isNoEmpty(writeBackTaskList)) {
                    SaveServiceHelper.save(writeBackTaskList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // 手动回滚
                tx.markRollback();
                logger.info("WriteBackTaskHelper saveWriteBackTaskList error!", e);
            }
        }
    }

    /**
     * Packs all bills into a single task through setBillPks. bills must be non-empty because the
     * entity key comes from the first bill. This path runs no fpm sync and writes no task row, and
     * consumer exceptions propagate unchanged.
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String, Object> param) {
        // toArray keeps encounter order even on a parallel stream, so ids line up with the order
        // of bills.
        Long[] ids = Arrays.stream(bills).parallel().map(d -> d.getLong("id")).toArray(Long[]::new);
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(param);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return consumerInstance.consumeTask(task);
    }

    /**
     * Uses the given consumer instance instead of creating one, and records its class on the task.
     * Any exception from the consumer is rethrown as a KDBizException built from its message
     * alone.
     */
    public static Object batchAddWriteBackTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operation, WriteBackConfigInvoker taskConsumer, Map<String, Object> param) {

        Long[] ids = Stream.of(bills).map(d -> d.getLong("id")).toArray(Long[]::new);
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer.getClass());
        task.setCustomParams(param);
        try {
            return taskConsumer.consumeTask(task);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Writes one failure row per task, all carrying the same exception, and saves them in one new
     * transaction. If the save fails, the whole batch is rolled back and logged, and nothing is
     * thrown to the caller.
     */
    public static void recordException(List<WriteBackTask> taskList, Exception exc) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject> writeBackTaskList = new ArrayList<>(10);
                for (WriteBackTask task : taskList) {
                    DynamicObject writeBackTask = task.toDynamicObject();
                    writeBackTask.set("lastexecutetime", new Date());
                    writeBackTask.set("result", "0");
                    String message = exc.getMessage();
                    logger.info("反写返回信息" + message);
                    TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
                    int maxLength = property.getMaxLenth();
                    if (message != null && message.length() > maxLength) {
                        message = message.substring(0, maxLength);
                    }
                    writeBackTask.set("exception", message);
                    writeBackTask.set("exception_tag", getStackTraceMessage(exc));
                    writeBackTaskList.add(writeBackTask);
                }
                SaveServiceHelper.save(writeBackTaskList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // 手动回滚
                tx.markRollback();
                logger.info("WriteBackTaskHelper recordException" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * 单条处理任务异常，记录到任务表中
     */
    public static void recordException(DynamicObject writeBackTask, Exception exc) {
        // Updates a row the caller already holds, instead of building one from a task, and saves
        // it alone in a new transaction. The message is truncated to the length of the "exception"
        // field, while the stack trace in "exception_tag" is not.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                writeBackTask.set("result", "0");
                String message = exc.getMessage();
                TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
                int maxLength = property.getMaxLenth();
                if (message != null && message.length() > maxLength) {
                    message = message.substring(0, maxLength);
                }
                writeBackTask.set("exception", message);
                writeBackTask.set("exception_tag", getStackTraceMessage(exc));
                writeBackTask.set("lastexecutetime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{writeBackTask});
            } catch (Exception e) {
                // 手动回滚
                tx.markRollback();
                logger.info("WriteBackTaskHelper recordException2" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * Writes one success row per task, each holding the same serialized result, and saves them
     * together in a new transaction. A save failure is rolled back and only logged.
     */
    public static void recordSucc(List<WriteBackTask> taskList, Object result) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<DynamicObject> writeBackTaskList = new ArrayList<>(10);
                for (WriteBackTask task : taskList) {
                    DynamicObject writeBackTask = task.toDynamicObject();
                    writeBackTask.set("lastexecutetime", new Date());
                    writeBackTask.set("result", "1");

                    String message = "";
                    try {
                        if (result instanceof OperationResult) {
                            OperationResult operationResult = (OperationResult) result;
                            message = JSONObject.toJSONString(operationResult);
                        } else {
                            message = JSONObject.toJSONString(result);
                        }
                    } catch (Exception e) {
                        // 序列化失败时记录异常信息
                        message = e.getMessage();
                    }
                    logger.info("反写返回信息" + message);


                    TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
                    int maxLength = property.getMaxLenth();
                    if (message != null && message.length() > maxLength) {
                        message = message.substring(0, maxLength);
                    }
                    writeBackTask.set("exception", message);

                    writeBackTaskList.add(writeBackTask);
                }
                SaveServiceHelper.save(writeBackTaskList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // 手动回滚
                tx.markRollback();
                logger.info("WriteBackTaskHelper recordSucc" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * Renders the full stack trace, including causes, into a string and also logs it. The string
     * is returned for the "exception_tag" field.
     */
    private static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        logger.info("errorinfo" + sw);
        writer.flush();
        return sw.toString();
    }

    /**
     * Same single-bill flow as addRealtimeTask, with the entry collection attached to the task.
     * Unlike addRealtimeTask, it neither adds "operate" to param nor runs the fpm sync.
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTaskEntry(DynamicObject bill, DynamicObjectCollection entrys, String sourceEntity, String entryName, WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String, Object> param) {
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        WriteBackTask task = new WriteBackTask();
        task.setBillPk((Long) bill.getPkValue());
        task.setEntityKey(bill.getDataEntityType().getName());
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(param);
        task.setEntrys(entrys);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        writeBackTaskList.add(task);
        try {
            Object result = consumerInstance.consumeTask(task);
            recordSucc(writeBackTaskList, result);
            return result;
        } catch (Exception e) {
            // As in addRealtimeTask, the failure is recorded on another thread.
            ThreadPools.executeOnceIncludeRequestContext("logResponseException", () -> {
                logger.info("反写失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                recordException(writeBackTaskList, e);
            });
            throw e;
        }
    }

    /**
     * 反写撤销
     *
     * @param payBill 付款单
     */
    public static void cancelSettle(DynamicObject payBill, WriteBackOperateEnum writeBackOperate) {
        // Passes a fresh mutable map because addRealtimeTask writes "operate" into it.
        cancelSettle(payBill, writeBackOperate, new HashMap<>());
    }

    /**
     * 反写撤销
     *
     * @param payBill 付款单
     */
    public static void cancelSettle(DynamicObject payBill, WriteBackOperateEnum writeBackOperate, Map<String, Object> param) {
        // Only pay bills whose payment type is marked as partial payment continue. A missing
        // payment type returns without doing anything.
        DynamicObject payType = payBill.getDynamicObject("paymenttype");
        if (payType == null || !payType.getBoolean("ispartpayment")) {
            return;
        }
        // 检查核销
        boolean existsAsMain = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        boolean existsAsAsst = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payBill.getPkValue()}, null);
        // The realtime cancel runs only when a settlement record exists, using
        // PaymentDisposeConsumer with "ap_settle" as the source entity. Exceptions from
        // addRealtimeTask reach the caller.
        if (existsAsMain || existsAsAsst) {
            //走实时撤销
            addRealtimeTask(payBill, "ap_settle", writeBackOperate, PaymentDisposeConsumer.class, param);
        }
    }

}

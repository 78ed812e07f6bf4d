/*
 * Reads the cash app's enabled close-period check items and writes one item's execution result
 * into the check entry rows. getCheckItemList finds the app id by its number and queries
 * fcm_checkitem. setCheckInfo updates or appends the row for the item in memory only.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 结账检查工具类
 */
public class ClosePeriodUtils {

    /**
     * 出纳应用注册的结账检查项（fcm_checkitem，按编码排序）。检查项按应用注册，所有组织共用。
     *
     * @param onlyEnable 调用方只传 true：只取启用的检查项
     */
    public static List<CheckItemDetail> getCheckItemList(long orgId, boolean onlyEnable) {
        List<CheckItemDetail> items = new ArrayList<>(8);
        String appId = BizAppServiceHelp.getAppIdByAppNumber("cas");
        // With no app registered under that number, an empty list is returned and no query runs.
        if (EmptyUtil.isEmpty(appId)) {
            return items;
        }
        // The app id text is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        DynamicObjectCollection rows = QueryServiceHelper.query("fcm_checkitem", "id, number, name",
                new QFilter[]{new QFilter("bizapp", "=", Long.valueOf(appId)), new QFilter("enable", "=", "1")}, "number");
        for (DynamicObject row : rows) {
            items.add(new CheckItemDetail(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return items;
    }

    /**
     * 把检查项的执行结果写到结账检查分录（按检查项 id 找行，没有则新增一行），不保存。
     * 分录字段：checkitemid、checkitemnumber、checkitemname、checkstatus（执行状态编码）、checkmsg（提示，每条一行）。
     */
    public static void setCheckInfo(DynamicObjectCollection entries, CheckExecutionResult.CheckResultWrapper wrapper) {
        CheckItemDetail item = wrapper.getCheckItem();
        DynamicObject row = null;
        for (DynamicObject entry : entries) {
            // getId() is unboxed for the comparison with the row's long value; the null check
            // keeps an item without an id from throwing, and such an item always gets a new row.
            if (item.getId() != null && item.getId() == entry.getLong("checkitemid")) {
                row = entry;
                break;
            }
        }
        if (row == null) {
            // Only a new row receives checkitemid; the remaining fields are overwritten on every
            // call, so a later result replaces an earlier one.
            row = entries.addNew();
            row.set("checkitemid", item.getId());
        }
        row.set("checkitemnumber", item.getNumber());
        row.set("checkitemname", item.getName());
        row.set("checkstatus", wrapper.getExecuteStatus().getCode());
        List<String> messages = wrapper.getCheckResult() == null ? null : wrapper.getCheckResult().getMessages();
        // A missing result or missing message list leaves checkmsg as an empty string rather than
        // null.
        row.set("checkmsg", messages == null ? "" : String.join("\n", messages));
    }
}

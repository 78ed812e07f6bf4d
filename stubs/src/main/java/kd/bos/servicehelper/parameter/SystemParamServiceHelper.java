// Stands in for the host platform: app parameters, read from the stored parameter entity "bos_appparameter".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters are stored as "bos_appparameter" rows: appid, viewtype, orgid, paramkey, paramvalue.
 */
public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "paramvalue", new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()),
                new QFilter("viewtype", "=", appParam.getViewType()),
                new QFilter("orgid", "=", appParam.getOrgId()),
                new QFilter("paramkey", "=", key)});
        return row == null ? null : row.get("paramvalue");
    }

    /** All parameters of the app at this address, by key. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparameter", "paramkey,paramvalue", new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()),
                new QFilter("viewtype", "=", appParam.getViewType()),
                new QFilter("orgid", "=", appParam.getOrgId())})) {
            params.put(row.getString("paramkey"), row.get("paramvalue"));
        }
        return params;
    }
}

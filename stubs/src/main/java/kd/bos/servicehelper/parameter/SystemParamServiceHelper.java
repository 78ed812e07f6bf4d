// Stands in for the host platform: the apps' system parameters per org. Each parameter is a stored entity
// "bos_appparameter" (appid, org: the org id, paramkey, paramvalue: the value as the app keeps it).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** All parameters of the app for the org, by key. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject param : load(appParam, null)) {
            params.put(param.getString("paramkey"), param.get("paramvalue"));
        }
        return params;
    }

    /** The parameter's value, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject[] params = load(appParam, key);
        return params.length == 0 ? null : params[0].get("paramvalue");
    }

    private static DynamicObject[] load(AppParam appParam, String key) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("org", "=", appParam.getOrgId());
        if (key != null) {
            filter.and("paramkey", "=", key);
        }
        return BusinessDataServiceHelper.load("bos_appparameter", "paramkey,paramvalue", filter.toArray());
    }
}

package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the cash module's system parameters of an org (cs048, cs103, cs104, cs105, ...).
 */
public class SystemParameterHelper {

    /**
     * The cash module's app, whose parameters these are.
     */
    private static final String CAS_APP_ID = "cas";

    /**
     * Parameters are kept per org in the organisation view.
     */
    private static final String ORG_VIEW_TYPE = "08";

    /**
     * All parameters of each org, keyed by the org id as text and then by the parameter key.
     */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> params = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Map<String, Object> orgParams = SystemParamServiceHelper.loadAppParameterFromCache(createAppParam(orgId));
            // Keys are the org ids as text, e.g. "1001". An org without parameters maps to an
            // empty map, never to null.
            params.put(String.valueOf(orgId), orgParams == null ? new HashMap<>() : orgParams);
        }
        return params;
    }

    /**
     * The parameter as a number; 0 when it is not set.
     */
    public static int getParameterInteger(Long orgId, String key) {
        Object value = getCASParamByOrgIds(orgId, key);
        // Numbers are truncated to an int, e.g. 2.7 gives 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        // Text is parsed after trimming. Text that is not a whole number, e.g. "true", throws
        // NumberFormatException.
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * The parameter's value, or null when it is not set.
     */
    public static Object getCASParamByOrgIds(Long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache(createAppParam(orgId), key);
    }

    private static AppParam createAppParam(Long orgId) {
        // Every read builds the same app, view type and org key, so the batch read and the single
        // reads see the same parameters.
        AppParam appParam = new AppParam();
        appParam.setAppId(CAS_APP_ID);
        appParam.setViewType(ORG_VIEW_TYPE);
        appParam.setOrgId(orgId);
        return appParam;
    }
}

package kd.fi.cas.business.opservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters an operation hands to its op service (for example "islock").
 */
public class OpServiceParam {

    private Map<String, Object> params = new HashMap<>();

    public OpServiceParam() {
    }

    public OpServiceParam(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}

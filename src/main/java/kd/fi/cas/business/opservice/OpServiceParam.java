package kd.fi.cas.business.opservice;

import java.util.Map;

/**
 * The parameters an operation hands to its op service (for example "islock").
 */
public class OpServiceParam {

    private final Map<String, Object> params;

    public OpServiceParam(Map<String, Object> params) {
        // The map is kept as given, not copied, so the caller's later changes show through
        // getParams.
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}

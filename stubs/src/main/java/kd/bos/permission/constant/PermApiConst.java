// Stands in for the host platform: constants of its permission API.
package kd.bos.permission.constant;

public class PermApiConst {

    /**
     * The security entry (scope) a permission-item upgrade row is granted under in the
     * three-officer (three strategy) permission mode; the stand-in records it with each grant.
     */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}

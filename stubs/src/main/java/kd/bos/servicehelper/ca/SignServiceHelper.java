// Stands in for the host platform: the signature-scheme lookup. Schemes are stored as entity bos_signscheme
// (org, entitynumber, verifyoperate, enable).
package kd.bos.servicehelper.ca;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.SignScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SignServiceHelper {

    /** The enabled scheme of the entity for the org, or null when none is set up. */
    public static SignScheme getSignSCheme(String orgId, String entityName) {
        long org;
        try {
            org = Long.parseLong(orgId);
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_signscheme", "id,verifyoperate", new QFilter[]{
                new QFilter("org", "=", org), new QFilter("entitynumber", "=", entityName), new QFilter("enable", "=", Boolean.TRUE)});
        return row == null ? null : new SignScheme(row.getString("verifyoperate"));
    }
}

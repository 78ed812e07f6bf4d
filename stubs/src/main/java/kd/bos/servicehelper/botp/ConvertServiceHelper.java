// Stands in for the host platform: bill conversion (BOTP push). Conversion rules are stored entities
// "botp_convertrule" (sourceentity, targetentity, enable, entry "fieldmap" of srcfield -> tarfield); pushing a bill
// builds one unsaved target bill per enabled rule, with the mapped fields copied from the source bill.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /** The enabled rules from the source entity to the target entity. */
    public static List<DynamicObject> loadRules(String sourceEntity, String targetEntity) {
        return Arrays.asList(BusinessDataServiceHelper.load("botp_convertrule", "id,fieldmap", new QFilter[]{
                new QFilter("sourceentity", "=", sourceEntity), new QFilter("targetentity", "=", targetEntity),
                new QFilter("enable", "=", Boolean.TRUE)}));
    }

    public static DynamicObject[] push(String sourceEntity, String targetEntity, DynamicObject sourceBill) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject rule : loadRules(sourceEntity, targetEntity)) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                target.set(map.getString("tarfield"), sourceBill.get(map.getString("srcfield")));
            }
            targets.add(target);
        }
        return targets.toArray(new DynamicObject[0]);
    }
}

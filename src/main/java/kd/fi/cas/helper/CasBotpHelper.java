package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Pushes bills downstream through the platform's bill conversion (BOTP) rules.
 */
public class CasBotpHelper {

    /**
     * Throws when there is no enabled conversion rule from the source entity to one of the
     * targets.
     */
    public static void checkpush(String srcEntity, String[] targetEntities) {
        // Throws at the first target without a rule; an empty target array passes.
        for (String targetEntity : targetEntities) {
            if (ConvertServiceHelper.loadRules(srcEntity, targetEntity).isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("没有从%1$s到%2$s的启用的转换规则。",
                        "CasBotpHelper_0", "fi-cas-business"), srcEntity, targetEntity));
            }
        }
    }

    /**
     * The unsaved target bills the conversion builds from the source bill, one per enabled rule.
     */
    public static DynamicObject[] push(DynamicObject srcBill, String targetEntity) {
        // The source entity name is taken from the bill itself; the returned bills are not saved
        // here.
        return ConvertServiceHelper.push(srcBill.getDataEntityType().getName(), targetEntity, srcBill);
    }
}

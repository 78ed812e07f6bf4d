// Stands in for the host platform: BOTP write-back event after the source bills are saved.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterSaveSourceBillEventArgs {

    private final DynamicObject[] srcDataEntities;

    public AfterSaveSourceBillEventArgs(DynamicObject[] srcDataEntities) {
        this.srcDataEntities = srcDataEntities;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}

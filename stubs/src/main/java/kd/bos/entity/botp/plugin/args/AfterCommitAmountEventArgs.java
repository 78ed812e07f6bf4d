// Stands in for the host platform: BOTP write-back event after one amount is written back onto a source row.
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;

public class AfterCommitAmountEventArgs {

    private final WriteBackRuleElement rule;
    private final DynamicObjectType srcSubMainType;
    private final String srcFieldKey;
    private final DynamicObject srcActiveRow;
    private final DynamicObject targetActiveRow;
    private final BFRowId targetRowId;
    private final BigDecimal currVal;

    public AfterCommitAmountEventArgs(WriteBackRuleElement rule, DynamicObjectType srcSubMainType, String srcFieldKey,
                                      DynamicObject srcActiveRow, DynamicObject targetActiveRow, BFRowId targetRowId,
                                      BigDecimal currVal) {
        this.rule = rule;
        this.srcSubMainType = srcSubMainType;
        this.srcFieldKey = srcFieldKey;
        this.srcActiveRow = srcActiveRow;
        this.targetActiveRow = targetActiveRow;
        this.targetRowId = targetRowId;
        this.currVal = currVal;
    }

    public WriteBackRuleElement getRule() {
        return rule;
    }

    public DynamicObjectType getSrcSubMainType() {
        return srcSubMainType;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public BigDecimal getCurrVal() {
        return currVal;
    }
}

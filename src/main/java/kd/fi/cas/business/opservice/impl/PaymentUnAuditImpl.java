/*
 * Validates and runs the unaudit of a payment bill. getSelector lists the fields to load for each
 * bill. validate refuses the bill unless it is audited, not held in a distributed transaction
 * (this check is skipped when the "islock" parameter is "true"), and not already pushed to an
 * entrustment payment bill. process runs the base processing, then deletes any linked downstream
 * pur_pay bills.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *付款单反审核的Impl逻辑，单据编号：cas_paybill
 */
public class PaymentUnAuditImpl extends AbstractOpService {

	@Override
	public List<String> getSelector() {
		List<String> lst = new ArrayList<>();
		lst.add("billno");
		lst.add("billstatus");
		lst.add("sourcetype");
		lst.add("sourcebilltype");
		lst.add("sourcebillid");
		lst.add("entrance");
		//反审核校验时，引用该字段的地方主要是校验是否下推资金委托单据
		lst.add("entrustorg");
		lst.add("org");
        lst.add("e_payableAmt");
        lst.add("e_lockAmt");
        lst.add("e_unlockAmt");
		return lst;
	}

	
	@Override
    public void validate(DynamicObject info) throws KDException {
	    String billStatus = info.getString("billstatus");
	    
        // The default is "false", so the distributed-transaction check applies unless a caller
        // passes "islock" as "true".
        String isLock = "false";
        if (EmptyUtil.isNoEmpty(param) && EmptyUtil.isNoEmpty(param.getParams())
                && param.getParams().containsKey("islock")) {
            isLock = (String)param.getParams().get("islock");
        }
        if(!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_UNAUDIT());
        }
        List<String> businessIds = new ArrayList<>(1);
        businessIds.add(info.getString("id"));
        // Only this bill's id is checked. If it is in the returned locked list and isLock is not
        // exactly "true", the unaudit is refused.
        List<String> lockedIds = TxCheckUtil.getLocked(businessIds);
        // 非鉴权反审核 && 存在分布式事务 不能反审核
        if(!"true".equals(isLock) && lockedIds.contains(info.getString("id"))) {
            String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5",
            		"fi-cas-opplugin", new Object[0]);
            throw new KDBizException(error);
        }
		DynamicObject entrustorg = info.getDynamicObject("entrustorg");
		//资金委托
		if (!CasHelper.isEmpty(entrustorg)) {
			// A cas_paybill whose sourcebillid is this bill blocks the unaudit unless its status
			// is CHARGEBANK. Bills in that status are ignored.
			QFilter statusFilter = new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue());
			DynamicObject entrustPayBill = QueryServiceHelper.queryOne("cas_paybill", "id,billstatus", new QFilter[] {
					new QFilter("sourcebillid", "=", info.getPkValue()), statusFilter});			
			if (entrustPayBill != null) {
				String msg = ResManager.loadKDString("已下推委托付款单，请取消委托后再进行反审核。", "PaymentUnAuditImpl_1", "fi-cas-business", new Object[]{});
				throw new KDBizException(msg);
			}
		}
    }
	
	@Override
	public void process(DynamicObject info) throws KDException{
		// Base processing runs before the downstream bills are looked up and deleted.
		super.process(info);
		//这里只能删除pur_pay采购付款单，不能删除其他已经审核，已付款的单据
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[] { info.getLong("id") });
		if (!targetBills.isEmpty()) 
		{
			for (Map.Entry<String, HashSet<Long>> target : targetBills.entrySet()) {
				if ("pur_pay".equals(target.getKey())) 
				{
					HashSet<Long> targetSet = target.getValue();
					// requiresNew gives the delete its own transaction, apart from any transaction
					// around the unaudit.
					try (TXHandle tx = TX.requiresNew("delete pur_apy")) {
						DeleteServiceHelper.delete("pur_pay", new QFilter[]{new QFilter("id", "in", targetSet)});
					}
				}
			}
		}
	}
}

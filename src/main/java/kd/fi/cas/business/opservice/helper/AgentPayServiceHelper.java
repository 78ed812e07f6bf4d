/*
 * Applies a bank or offline payment outcome to an agent pay bill, then books its payment journal,
 * saves it and queues write-back to its source. updateAcutalPayInfo drives this path:
 * updateAgentPayBill, then isNeedBookJournal and bookJournal, then save, then writeBack.
 * updateBillPayInfo rebuilds each entry's result and the paid totals. The class also offers field
 * lists for queries and a lookup of source agent pay bills through the business flow tracker.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * cas_agentpaybill
 * 银企联单据 - 公共接口
 * 
 */
public class AgentPayServiceHelper {

	/**
	 * 银企联支付后出口参数回写
	 * 
	 * @param payStatus
	 * @param agentPayBill
	 */
	public static void updateAcutalPayInfo(PayStatusInfo payStatus, DynamicObject agentPayBill) {
		// 更新单据支付信息
		updateAgentPayBill(payStatus, agentPayBill);

		// The journal and write-back steps run only when the update left the bill in paid status;
		// otherwise the bill is just saved.
		if (BillStatusEnum.PAY.getValue().equals(agentPayBill.getString("billstatus"))) {
			// 生成付款日记账
			if (AgentPayServiceHelper.isNeedBookJournal(agentPayBill)) {
				// Booking runs before the save, so its changes are saved with the bill; if booking
				// throws, the bill is not saved.
				AgentPayServiceHelper.bookJournal(agentPayBill);
			}
			SaveServiceHelper.save(new DynamicObject[] { agentPayBill });
			// 回写源单
			if (payStatus.isNeedWriteback()) {
				// Write-back runs after the save and only when the pay status asks for it.
				writeBack(agentPayBill);
			}
		} else {
			SaveServiceHelper.save(new DynamicObject[] { agentPayBill });
		}

	}

	/**
	 * For offline payment, the current user becomes the cashier and entry results are always
	 * applied. For other modes, entry results are applied only when the bank status is TS or TF,
	 * but the bank status itself is always stored. BeSync mode also records the batch sequence and
	 * the bank check flag.
	 */
	public static void updateAgentPayBill(PayStatusInfo payStatus, DynamicObject agentPayBill) {
		// 线下支付
		if (PayStatusInfo.PayMode.OffLine == payStatus.getPayMode()) {
			agentPayBill.set("cashier", Long.valueOf(RequestContext.get().getUserId()));
			updateBillPayInfo(agentPayBill, payStatus.getEntryStatus());
		} else {
			// 银行全部成功或者全部失败
			BeBillStatusEnum bankAgentStatus = payStatus.getBankBillStatus();
			if (BeBillStatusEnum.TS == bankAgentStatus || BeBillStatusEnum.TF == bankAgentStatus) {
				// 银行请求，更新批次号
				if (PayStatusInfo.PayMode.BeSync == payStatus.getPayMode()) {
					agentPayBill.set("batchseqid", payStatus.getBatchSeq());
				}
				updateBillPayInfo(agentPayBill, payStatus.getEntryStatus());
			}

			agentPayBill.set("bankagentpaystatus", bankAgentStatus.getValue());
			if (PayStatusInfo.PayMode.BeSync == payStatus.getPayMode()) {
				// 回写到银企联提交反馈
				agentPayBill.set("bankcheckflag", CasHelper.subFlag(payStatus.getBankCheckFlag()));
				agentPayBill.set("bankcheckflag_tag", payStatus.getBankCheckFlag());
			}
		}
	}

	/**
	 * Marks the bill paid with the current time and matches each entry row to its status by entry
	 * id. It then totals every row whose e_issuccess is true, including rows with no matching
	 * status that were already true. For example, rows of 100, 200 and 300 where the first and
	 * third succeed give actpayamount 400 and actcount 2.
	 */
	private static void updateBillPayInfo(DynamicObject agentPayBill, List<PayEntryStatusInfo> entryStatus) {
		agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
		// 汇总实际付款金额
		BigDecimal actPayAmount = BigDecimal.ZERO;
		int actPayCount = 0;
		agentPayBill.set("paytime", new Date());
		DynamicObjectCollection agentEntry = agentPayBill.getDynamicObjectCollection("entry");
		// The nested loops compare every row with every status, so the cost grows as rows times
		// statuses.
		for (DynamicObject agentRow : agentEntry) {
			for (PayEntryStatusInfo rowStatus : entryStatus) {
				if (rowStatus.getEntryId() == agentRow.getLong("id")) {
					agentRow.set("e_issuccess", rowStatus.isSuccess());
					agentRow.set("bankreturnmsg", rowStatus.getBankReturnMsg());
					agentRow.set("e_isrefund",rowStatus.isRefund());
				}
			}
			if (agentRow.getBoolean("e_issuccess")) {
				actPayAmount = actPayAmount.add(agentRow.getBigDecimal("e_amount"));
				actPayCount += 1;
			}
		}
		agentPayBill.set("actpayamount", actPayAmount);
		agentPayBill.set("actcount", actPayCount);
	}

	/**
	 * 判断是否需要生成日记账
	 * 
	 * @param agentPayBill
	 * @return
	 */
	public static boolean isNeedBookJournal(DynamicObject agentPayBill) {
		// Two paths decide the answer. If the organisation considers bill booking and a settle
		// type is set, the extension config for that settlement type decides alone and entries are
		// not read. Otherwise, settlement types in the set below return false.
		DynamicObject settleType = (DynamicObject) agentPayBill.get("settletype");
		long orgId = DynamicObjectHelper.getPk(agentPayBill, "org");
		if (CasBankJournalHelper.considerBillBookJournal(orgId) && EmptyUtil.isNoEmpty(settleType)) {
			String settlementtype = settleType.getString("settlementtype");
			return ExtendConfigHelper.bookBySettleType(settlementtype);
		} else {
			if (EmptyUtil.isNoEmpty(settleType)) {
				String settlementtype = settleType.getString("settlementtype");
				Set<String> draftTypes = Stream.of("2", "5", "6").collect(Collectors.toSet());
				// Settlement types in this set stop booking before any entry is looked at.
				if (draftTypes.contains(settlementtype)) {
					return false;
				}
			}
		}
		// A bill is booked when at least one row succeeded or was refunded; an empty entry
		// collection gives false.
		DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
		for (DynamicObject row : entry) {
			if (row.getBoolean("e_issuccess") || row.getBoolean("e_isrefund")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 单据流水校验并关联
	 * 
	 * @param agentPayBill
	 */
	public static void bookJournal(DynamicObject agentPayBill) {
		// Validation runs before booking, so if validateBook throws, book is never called.
		JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
		journalServiceAdapter.validateBook(new AgentPayBookJournalBuilder(), agentPayBill);
		journalServiceAdapter.book(agentPayBill);
	}
	
	private static void writeBack(DynamicObject agentPayBill) {
		// 如果是botp生成的，需要回写源单
		String source = agentPayBill.getString("source");
		if (!"BOTP".equals(source)) {
			return;
		}
		// Registers a real-time task for the source bill type with the PAY operation, handled by
		// AgentWriteBackConsumer.
		WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"),
				WriteBackOperateEnum.PAY, AgentWriteBackConsumer.class);
	}

	/**
	 * Builds a new list of field names on each call, so a caller may change it without affecting
	 * later calls.
	 */
	public static List<String> getSelector() {
		// 查询界面字段
		List<String> lst = new ArrayList<>(59);
		lst.add("billstatus");
		lst.add("org");
		lst.add("bizdate");
		lst.add("payeracctbank");
		lst.add("currency");
		lst.add("basecurrency");
		lst.add("payamount");
		lst.add("localamt");
		lst.add("exchangerate");
		lst.add("expectdealtime");
		lst.add("settletype");
		lst.add("count");
		lst.add("billtype");
		lst.add("org");
		lst.add("sourcebillnumber");
		lst.add("accountcash");
		lst.add("openorg");
		lst.add("modifier");
		lst.add("ispersonpay");
		lst.add("payeetype");
		lst.add("e_encryptamount");
		lst.add("e_amount");
		lst.add("paymentterm");
		lst.add("paymentfps");
		lst.add("paymentareacode");
		lst.add("informrecemail");
		lst.add("inforpayment");
		lst.add("payeename");
		lst.add("payeeacctbank");
		lst.add("payeebankname");
		lst.add("e_amount");
		lst.add("e_encryptamount");
		lst.add("payeebanknumber");
		lst.add("e_localamt");
		lst.add("e_encryptlocalamt");
		lst.add("sourcebillid");
		lst.add("isencryption");
		// 付款通道
		lst.add("e_encryptamount");
		lst.add("e_amount");
		lst.add("paymentchannel");
		// 企业外汇
		lst.add("isdiffcur");
		lst.add("dpcurrency");
		lst.add("dpexchangerate");
		lst.add("dpamt");
		lst.add("dplocalamt");
		lst.add("lossamt");
		lst.add("agreedrate");
		// 企业支付外汇字段
		lst.add("iscrosspay");
		lst.add("contractno");
		lst.add("crosstrantype");
		lst.add("paycountry");
		lst.add("reccountry");
		lst.add("payerbank");
		lst.add("recswiftcode");
		lst.add("paymenttype");
		lst.add("description");
		lst.add("delegorg");
		lst.add("feepayer");
		// 手续费扣款账号、费用币种、手续费
		lst.add("feeactbank");
		lst.add("feecurrency");
		lst.add("fee");
		lst.add("actpayamount");
		// 汇率
		lst.add("exratedate");
		lst.add("exratetable");
		lst.add("payquotation");
		lst.add("dppayquotation");
		lst.add("agreedquotation");

		lst.add("basecurrency");
		// 企业支付金额、基准币金额
		lst.add("e_dpamt");
		lst.add("e_dplocalamt");
		// 匹配
		lst.add("matchflag");
		lst.add("matchamount");
		lst.add("unmatchamount");
		lst.add("entrymatchamount");// 分录已匹配金额
		lst.add("entryunmatchamount");// 分录未匹配金额
		lst.add("entrymatchflag");// 分录匹配状态
		lst.add("businesstype");
		lst.add("recprovince");
		lst.add("reccity");
		lst.add("payeebank");
		return lst;
	}

	/**
	 * Returns a new list that covers the fields the payment update methods write and read, such as
	 * billstatus, paytime, actcount, e_issuccess, e_isrefund, bankagentpaystatus and batchseqid.
	 * It also includes source and sourcebilltype for writeBack and settletype and org for
	 * isNeedBookJournal.
	 */
	public static List<String> getSelectors() {
		List<String> selectors = new ArrayList<>(70);
		selectors.add("billno");
		selectors.add("billstatus");
		selectors.add("source");
		selectors.add("payeracctbank");
		selectors.add("accountcash");
		selectors.add("org");
		selectors.add("bizdate");
		selectors.add("description");
		selectors.add("currency");
		selectors.add("exchangerate");
		selectors.add("settletype");
		selectors.add("settletnumber");
		selectors.add("localamt");
		selectors.add("payamount");
		selectors.add("sourcebilltype");
		selectors.add("count");
		selectors.add("paytime");
		selectors.add("actpayamount");
		selectors.add("actcount");
		selectors.add("cashier");
		selectors.add("iscommitbe");
		selectors.add("bankcheckflag");
		selectors.add("bankcheckflag_tag");
		selectors.add("delegorg");
		selectors.add("payeename");
		selectors.add("e_amount");
		selectors.add("e_localamt");
		selectors.add("e_encryptamount");
		selectors.add("e_encryptlocalamt");
		selectors.add("e_fundflowitem");
		selectors.add("e_issuccess");
		selectors.add("bankreturnmsg");
		selectors.add("settletnumber");
		selectors.add("batchseqid");
		selectors.add("bankagentpaystatus");
		selectors.add("e_isrefund");
		selectors.add("billtype");
		selectors.add("isencryption");
		selectors.add("sourcebillid");
		selectors.add("sourceentryid");
		selectors.add("paymentchannel");
		selectors.add("isdiffcur");
		selectors.add("dpcurrency");
		selectors.add("dpamt");
		selectors.add("iscrosspay");
		selectors.add("dplocalamt");
		selectors.add("agreedrate");
		selectors.add("dpexchangerate");
		selectors.add("fee");
		selectors.add("feecurrency");
		selectors.add("feeactbank");
		selectors.add("e_bankcheckflag");
		selectors.add("lossamt");
		selectors.add("isagencypersonpay");
		selectors.add("basecurrency");
		// 企业支付金额、基准币金额
		selectors.add("e_dpamt");
		selectors.add("e_dplocalamt");
		selectors.add("e_fee");
		selectors.add("payeebankname");
		selectors.add("payeeacctbank");
		selectors.add("e_fee");
		selectors.add("feepayer");
		selectors.add("acttradedate");
		selectors.add("createtime");
		selectors.add("e_paytime");
		// 汇率
		selectors.add("payquotation");
		selectors.add("dppayquotation");
		selectors.add("agreedquotation");
		return selectors;
	}

	/**
	 * 根据代发单反查源代发单
	 * 
	 * @param agentIdList
	 * @return
	 */
	public static DynamicObject[] getSourceAgentBillList(List<Long> agentIdList) {
		// Finds the source bills of the given agent pay bills through the business flow tracker
		// and loads them with their full entity metadata.
		List<Long> agentPaySourceBillIdList = new ArrayList<>(10);
		Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper
				.findSourceBills("cas_agentpaybill", agentIdList.toArray(new Long[0]));
		Iterator<Entry<String, HashSet<Long>>> it = srcBills.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, HashSet<Long>> entry = it.next();
			// Only sources that are themselves agent pay bills are kept; sources of any other type
			// are ignored, and if none match, an empty id array is loaded.
			if ("cas_agentpaybill".equals(entry.getKey())) {
				agentPaySourceBillIdList.addAll(entry.getValue());
			}
		}
		return BusinessDataServiceHelper.load(agentPaySourceBillIdList.toArray(new Object[0]),
				MetadataServiceHelper.getDataEntityType("cas_agentpaybill"));
	}
	
}

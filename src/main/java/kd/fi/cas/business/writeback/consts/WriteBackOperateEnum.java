/*
 * Lists the write-back operation codes as string values and maps a code to a localized display
 * label. Each constant keeps the string passed to its constructor. The instance getName forwards
 * that string to the static lookup. The lookup matches the string against a fixed switch and loads
 * the label from the fi-cas-business resources.
 */
package kd.fi.cas.business.writeback.consts;

import kd.bos.dataentity.resource.ResManager;

public enum WriteBackOperateEnum {

	  /**
	   * Other code compares these value strings by equality, so their exact casing matters:
	   * cancelPay is camel-case, while cancelreceive and cancelexchange are all lower-case.
	   */
	  PAY("pay"),
	  CANCELPAY("cancelPay"),
	  RENOTE("renote"),
	  REBACK("reback"),
	  REFUND("refund"),
	  RECEIVE("receive"),
	  CANCELRECEIVE("cancelreceive"),
	  SAVE("save"),
	  SUBMIT("submit"),
	  UNSUBMIT("unsubmit"),
	  DELETE("delete"),
	  CANCELPAYVALIDATE("cancelPayValidate"),
	  PAYVALIDATE("payValidate"),
	  SUBMITVALIDATE("submitValidate"),
	  SAVEVALIDATE("saveValidate"),
	  UNSETTLEVALIDATE("unSettleValidate"),
	  /**
	   * CANCELRENOTE, CANCELREFUND, SYNCSTATUS, the refund and renote validation codes,
	   * REFUNDCANCEL and EXCHANGEVALIDATE have no case in getName, so their label comes back
	   * empty.
	   */
	  CANCELRENOTE("cancelRenote"),
	  CANCELREFUND("cancelRefund"),
	  FAIL("fail"),
	  FILLBILL("fillbill"),
	  EMPTYBILL("emptybill"),
	  FILL("fill"),
	  EMPTY("empty"),
	  CHARGEBACK("chargeback"),
	  SYNCSTATUS("syncstatus"),
	  CANCELRENOTEVALIDATE("cancelRenoteValidate"),
	  CANCELREFUNDVALIDATE("cancelRefundValidate"),
	  RENOTEVALIDATE("renoteValidate"),
	  REFUNDVALIDATE("refundValidate"),
	  REFUNDCANCEL("refundcancel"),
	  EXCHANGEVALIDATE("exchangeValidate"),
	  EXCHANGE("exchange"),
	  CANCELEXCHANGE("cancelexchange"),
	  CHARGEBACKVALIDATE("chargebackValidate"),
	  RECSUREVALIDATE("recSureValidate"),
	  UNSUBMITVALIDATE("unsubmitValidate"),
	  AUDITVALIDATE("auditValidate"),
	  COMMITTOBEVALIDATE("committobeValidate"),
	  COMMITBEIFMVALIDATE("commitbeifmValidate"),
	  RECBOOKVALIDATE("recbookValidate"),
	  ENDORSEVALIDATE("endorseValidate"),
	  DELETEVALIDATE("deleteValidate"),
	  UNAUDITVALIDATE("unauditValidate");

	/**
	 * Set once by the constructor and never reassigned in this enum.
	 */
	private String value;

	WriteBackOperateEnum(String value){
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Gives the same result as getName(getValue()) for this constant.
	 */
	public String getName(){
		return getName(this.value);
	}

	public static String getName(String value){

		// Stays empty when no case matches, so an unknown or differently cased code returns an
		// empty string instead of failing. For example, getName("cancelpay") returns empty, while
		// getName("cancelPay") returns the cancel-payment label.
		String name = "";

		// A switch on a String calls hashCode on it, so a null value throws NullPointerException
		// before any case is tested. Matching is exact and case-sensitive.
		switch (value){
			case "pay":
				name = ResManager.loadKDString("付款", "WriteBackOperateEnum_0", "fi-cas-business", new Object[0]);
				break;
			case "cancelPay":
				name = ResManager.loadKDString("取消付款", "WriteBackOperateEnum_1", "fi-cas-business", new Object[0]);
				break;
			case "renote":
				name = ResManager.loadKDString("退票", "WriteBackOperateEnum_2", "fi-cas-business", new Object[0]);
				break;
			// reback and chargeback fall through to one shared label and resource key.
			case "reback":
			case "chargeback":
				name = ResManager.loadKDString("退单", "WriteBackOperateEnum_3", "fi-cas-business", new Object[0]);
				break;
			case "refund":
				name = ResManager.loadKDString("退款", "WriteBackOperateEnum_4", "fi-cas-business", new Object[0]);
				break;
			case "receive":
				name = ResManager.loadKDString("收款", "WriteBackOperateEnum_5", "fi-cas-business", new Object[0]);
				break;
			case "cancelreceive":
				// This case uses key WriteBackOperateEnum_19, which is a different key from the
				// WriteBackOperateEnum_19_1 used by chargebackValidate, so the two labels are
				// looked up separately.
				name = ResManager.loadKDString("取消收款", "WriteBackOperateEnum_19", "fi-cas-business", new Object[0]);
				break;
			case "save":
				name = ResManager.loadKDString("保存", "WriteBackOperateEnum_6", "fi-cas-business", new Object[0]);
				break;
			case "submit":
				name = ResManager.loadKDString("提交", "WriteBackOperateEnum_7", "fi-cas-business", new Object[0]);
				break;
			case "unsubmit":
				// unsubmit uses WriteBackOperateEnum_20 and recSureValidate uses
				// WriteBackOperateEnum_20_1; the suffix keeps the two keys distinct.
				name = ResManager.loadKDString("撤销", "WriteBackOperateEnum_20", "fi-cas-business", new Object[0]);
				break;
			case "delete":
				name = ResManager.loadKDString("删除", "WriteBackOperateEnum_8", "fi-cas-business", new Object[0]);
				break;
			case "cancelPayValidate":
				name = ResManager.loadKDString("取消付款校验", "WriteBackOperateEnum_9", "fi-cas-business", new Object[0]);
				break;
			case "payValidate":
				name = ResManager.loadKDString("付款校验", "WriteBackOperateEnum_10", "fi-cas-business", new Object[0]);
				break;
			case "submitValidate":
				name = ResManager.loadKDString("提交校验", "WriteBackOperateEnum_21", "fi-cas-business", new Object[0]);
				break;
			case "unSettleValidate":
				name = ResManager.loadKDString("收款单取消收款校验。", "WriteBackOperateEnum_11", "fi-cas-business", new Object[0]);
				break;
			case "fail":
				name = ResManager.loadKDString("付款失败", "WriteBackOperateEnum_12", "fi-cas-business", new Object[0]);
				break;
			case "fillbill":
				name = ResManager.loadKDString("填充票据", "WriteBackOperateEnum_13", "fi-cas-business", new Object[0]);
				break;
			case "emptybill":
				name = ResManager.loadKDString("清空票据", "WriteBackOperateEnum_14", "fi-cas-business", new Object[0]);
				break;
			case "fill":
				name = ResManager.loadKDString("填充凭证", "WriteBackOperateEnum_15", "fi-cas-business", new Object[0]);
				break;
			case "empty":
				name = ResManager.loadKDString("清空凭证", "WriteBackOperateEnum_16", "fi-cas-business", new Object[0]);
				break;
			case "exchange":
				name = ResManager.loadKDString("兑换", "WriteBackOperateEnum_17", "fi-cas-business", new Object[0]);
				break;
			case "cancelexchange":
				name = ResManager.loadKDString("取消兑换", "WriteBackOperateEnum_18", "fi-cas-business", new Object[0]);
				break;
			case "chargebackValidate":
				name = ResManager.loadKDString("退单校验", "WriteBackOperateEnum_19_1", "fi-cas-business", new Object[0]);
				break;
			case "recSureValidate":
				name = ResManager.loadKDString("收款单确认收款校验", "WriteBackOperateEnum_20_1", "fi-cas-business", new Object[0]);
				break;
			case "auditValidate":
				// Resource keys are not numbered in case order (this one is _29 and the next is
				// _22), so the next free number cannot be read off the last case.
				name = ResManager.loadKDString("审核校验", "WriteBackOperateEnum_29", "fi-cas-business", new Object[0]);
				break;
			case "unsubmitValidate":
				name = ResManager.loadKDString("撤销校验", "WriteBackOperateEnum_22", "fi-cas-business", new Object[0]);
				break;
			case "unauditValidate":
				name = ResManager.loadKDString("反审核校验", "WriteBackOperateEnum_23", "fi-cas-business", new Object[0]);
				break;
			case "committobeValidate":
				name = ResManager.loadKDString("提交银企校验", "WriteBackOperateEnum_24", "fi-cas-business", new Object[0]);
				break;
			case "commitbeifmValidate":
				name = ResManager.loadKDString("提交内部金融核校验", "WriteBackOperateEnum_25", "fi-cas-business", new Object[0]);
				break;
			case "recbookValidate":
				name = ResManager.loadKDString("开票登记校验", "WriteBackOperateEnum_26", "fi-cas-business", new Object[0]);
				break;
			case "endorseValidate":
				name = ResManager.loadKDString("背书校验", "WriteBackOperateEnum_27", "fi-cas-business", new Object[0]);
				break;
			case "deleteValidate":
				name = ResManager.loadKDString("删除校验", "WriteBackOperateEnum_28", "fi-cas-business", new Object[0]);
				break;
		}
		return name;
	}
}

/*
 * Defines the journal error codes, each built from a code string plus text loaded from the
 * fi-cas-business resources and returned through ErrorCodeUtils.create. Extending BillErrorCode
 * lets one JournalErrorCode instance offer these codes alongside whatever the parent declares. No
 * method reads or writes fields, so a single instance can be reused for any number of calls.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * @description:日记账提示语
 */

public class JournalErrorCode extends BillErrorCode {

    /*
     * 日记账已结账或已勾对，无法进行当前操作。
     */
    public ErrorCode CHECKED_CANNOT_OPERTION(){
        return  ErrorCodeUtils.create("CHECKED_CANNOT_OPERTION",
                 ResManager.loadKDString("日记账已结账或已勾对，无法进行当前操作。",
                  "JournalErrorCode_0", "fi-cas-business"));
    }

    /*
     * 日记账已勾对，不允许进行当前操作。
     */
    public ErrorCode CHECKED_CANNOT_OPERTION2(){
        // The separate code string and key JournalErrorCode_11 keep this variant apart from
        // CHECKED_CANNOT_OPERTION, whose message covers both closed and ticked journals while this
        // one covers ticked journals only.
        return  ErrorCodeUtils.create("CHECKED_CANNOT_OPERTION2",
                ResManager.loadKDString("日记账已勾对，不允许进行当前操作。",
                        "JournalErrorCode_11", "fi-cas-business"));
    }
    /*
     * 调整期无法登账
     */
    public ErrorCode ADJUSTPERIOD_CANNOT_BOOK(){
        return  ErrorCodeUtils.create("ADJUSTPERIOD_CANNOT_BOOK",
                ResManager.loadKDString("调整期无法登账。",
                        "JournalErrorCode_1", "fi-cas-business"));
    }
    /*
     * 单据业务日期没有对应的期间
     */
    public ErrorCode BEYONDPERIOD_CANNOT_BOOK(){
        return  ErrorCodeUtils.create("BEYONDPERIOD_CANNOT_BOOK",
                ResManager.loadKDString("单据业务日期没有对应的期间，请前往【财务云】-【基础资料】-【会计期间】维护期间信息。",
                        "JournalErrorCode_2", "fi-cas-business"));
    }
    /*
     * 按系统日期登账，业务日期晚于系统日期，不允许登账
     */
    public ErrorCode BIZDATE_LARGETHAN_SYSDATE(){
        return  ErrorCodeUtils.create("BIZDATE_LARGETHAN_SYSDATE",
                ResManager.loadKDString("按系统日期登账，业务日期晚于系统日期，不允许登账。",
                        "JournalErrorCode_3", "fi-cas-business"));
    }
    /*
     * 日记账已存在，请检查日记账数据。
     */
    public ErrorCode JOURNAL_NOT_RE(){
        return  ErrorCodeUtils.create("JOURNAL_NOT_RE",
                ResManager.loadKDString("日记账已存在，请检查日记账数据。",
                        "JournalErrorCode_7", "fi-cas-business"));
    }

    /*
     * 凭证登账MQ消费，申请互斥锁失败。
     */
    public ErrorCode JOURNAL_MQ_LOCK_ERROR(){
        return  ErrorCodeUtils.create("JOURNAL_MQ_LOCK_ERROR",
                ResManager.loadKDString("凭证登账MQ消费，申请互斥锁失败。",
                        "JournalErrorCode_5", "fi-cas-business"));
    }

    /*
     * 日记账记账日期所处期间已经结账，如需登记日记账，请反结账到对应期间，或者修改记账日期到当前期间。
     */
    public ErrorCode JOURNAL_CHG_DATE(){
        // Unlike its neighbours, the text is loaded under key VoucherBookJournalBuilder_9, so
        // changing that resource entry changes this message too.
        return  ErrorCodeUtils.create("JOURNAL_CHG_DATE",
                ResManager.loadKDString("日记账记账日期所处期间已经结账，如需登记日记账，请反结账到对应期间，或者修改记账日期到当前期间。",
                        "VoucherBookJournalBuilder_9", "fi-cas-business"));
    }

    /*
     * 凭证登账最终一致性，消费端申请互斥锁失败。
     */
    public ErrorCode JOURNAL_EC_LOCK_ERROR(){
        // Pairs with JOURNAL_MQ_LOCK_ERROR: both report a failed mutex request while booking
        // vouchers, one on the MQ consumer path and this one on the eventual-consistency consumer
        // path.
        return  ErrorCodeUtils.create("JOURNAL_EC_LOCK_ERROR",
                ResManager.loadKDString("凭证登账最终一致性，消费端申请互斥锁失败。",
                        "JournalErrorCode_10", "fi-cas-business"));
    }





}

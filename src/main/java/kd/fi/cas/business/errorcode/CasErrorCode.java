/*
 * Supplies the cashier module's general error codes for an empty current period, account
 * ownership, closed and frozen accounts, and vouchers that could not be automatically reviewed or
 * reverse-reviewed. Each method pairs a fixed code string with text loaded by
 * ResManager.loadKDString under a CasErrorCode_n key in the fi-cas-business project, and hands
 * both to ErrorCodeUtils.create. The methods are instance methods, so callers need an object, and
 * the text lookup runs again on every call.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class CasErrorCode {

    public ErrorCode CURRENTPERIOD_IS_NULL() {
        return ErrorCodeUtils.create("CURRENTPERIOD_IS_NULL", ResManager.loadKDString("出纳系统当前期间为空。", "CasErrorCode_0",
                "fi-cas-business"));
    }

    public ErrorCode ORG_NOT_ACCTAUTH() {
        return ErrorCodeUtils.create("ORG_NOT_ACCTAUTH", ResManager.loadKDString("资金组织（付款人名称&收款人名称）与该账户户名不符，或账户已销户。", "CasErrorCode_3",
                "fi-cas-business"));
    }

    public ErrorCode ACCT_IS_CLOSE() {
        return ErrorCodeUtils.create("ACCT_IS_CLOSE", ResManager.loadKDString("账户已销户。", "CasErrorCode_4", "fi-cas-business"));
    }

    public ErrorCode ACCT_IS_FREEZE() {
        return ErrorCodeUtils.create("ACCT_IS_FREEZE", ResManager.loadKDString("账户已冻结。", "CasErrorCode_8", "fi-cas-business"));
    }

    /**
     * The voucher review message and the reverse-review message below both tell the user to finish
     * the step by hand in the voucher query list.
     */
    public ErrorCode VOUCHER_NOT_CHECK() {
        return ErrorCodeUtils
                .create("VOUCHER_NOT_CHECK", ResManager.loadKDString("未能自动复核凭证，可到凭证查询列表手工复核。", "CasErrorCode_6", "fi-cas-business"));
    }

    public ErrorCode VOUCHER_NOT_CHECKED() {
        return ErrorCodeUtils.create("VOUCHER_NOT_CHECKED",
                ResManager.loadKDString("未能自动反复核凭证，可到凭证查询列表手工反复核。", "CasErrorCode_7", "fi-cas-business"));
    }
}

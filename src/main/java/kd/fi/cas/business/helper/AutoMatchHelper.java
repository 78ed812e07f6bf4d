package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.util.StringUtils;

/**
 * Works out matched and unmatched amounts and the match flag of a business bill when an amount is
 * matched (positive) or a match is cancelled (negative amount).
 */
public class AutoMatchHelper {

    private static final String MATCH_AMOUNT = "matchAmount";
    private static final String UN_MATCH_AMOUNT = "unMatchAmount";
    private static final String MATCH_FLAG = "matchFlag";
    private static final String MATCH_FLAG_MSG = "matchFlagMsg";

    /**
     * Matched 100, unmatched 0, cancelling 40 (thisMatchAmount -40) gives matched 60, unmatched 40
     * and flag SOME. Returns null when there is no amount.
     */
    public static Map<String, Object> getMatchAmount(BigDecimal thisMatchAmount, BigDecimal matchAmount, BigDecimal unMatchAmount) {
        return getMatchAmount(thisMatchAmount, matchAmount, unMatchAmount, false, null, null);
    }

    /**
     * As the three-argument form; when relateOtherFlow is set the bill shares one flag between its
     * pay and rec sides, so the flag is worked out from both sides' amounts together.
     */
    public static Map<String, Object> getMatchAmount(BigDecimal thisMatchAmount, BigDecimal matchAmount, BigDecimal unMatchAmount,
                                                     boolean relateOtherFlow, BigDecimal otherMatchAmount, BigDecimal otherUnMatchAmount) {
        // A null amount means nothing to apply, and initMatchAmount then leaves the bill as it is.
        if (thisMatchAmount == null) {
            return null;
        }
        // Stored nulls count as zero. A positive amount moves value from unmatched to matched, and
        // a negative amount moves it back.
        BigDecimal newMatchAmount = nvl(matchAmount).add(thisMatchAmount);
        BigDecimal newUnMatchAmount = nvl(unMatchAmount).subtract(thisMatchAmount);
        Map<String, Object> result = new HashMap<>(4);
        result.put(MATCH_AMOUNT, newMatchAmount);
        result.put(UN_MATCH_AMOUNT, newUnMatchAmount);
        // This is matching more than is unmatched. For example, unmatched 30 and matching 50 gives
        // -20 and flag ERROR. The new amounts are still returned and written.
        if (newUnMatchAmount.signum() < 0) {
            result.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
            result.put(MATCH_FLAG_MSG, StringUtils.formatMessage(ResManager.loadKDString("本次匹配金额{0}超过未匹配金额{1}。",
                    "AutoMatchHelper_0", "fi-cas-business", new Object[0]), thisMatchAmount.toPlainString(), nvl(unMatchAmount).toPlainString()));
            return result;
        }
        // This is cancelling more than is matched. For example, matched 20 and an amount of -50
        // gives -30. Because the unmatched case returns first, only one message is ever set.
        if (newMatchAmount.signum() < 0) {
            result.put(MATCH_FLAG, AutoMatchFlagEnum.ERROR.getValue());
            result.put(MATCH_FLAG_MSG, StringUtils.formatMessage(ResManager.loadKDString("取消匹配金额{0}超过已匹配金额{1}。",
                    "AutoMatchHelper_1", "fi-cas-business", new Object[0]), thisMatchAmount.negate().toPlainString(), nvl(matchAmount).toPlainString()));
            return result;
        }
        // Only the flag uses the other side's amounts. The returned amounts are this side's alone.
        if (relateOtherFlow) {
            result.put(MATCH_FLAG, getFlag(newMatchAmount.add(nvl(otherMatchAmount)), newUnMatchAmount.add(nvl(otherUnMatchAmount))));
        } else {
            result.put(MATCH_FLAG, getFlag(newMatchAmount, newUnMatchAmount));
        }
        return result;
    }

    /**
     * Writes a getMatchAmount result into the bill's fields; the message only when there is one.
     */
    public static void initMatchAmount(DynamicObject bill, Map<String, Object> result, String matchAmountField,
                                       String unMatchAmountField, String matchFlagField, String matchFlagMsgField) {
        if (result == null) {
            return;
        }
        bill.set(matchAmountField, result.get(MATCH_AMOUNT));
        bill.set(unMatchAmountField, result.get(UN_MATCH_AMOUNT));
        bill.set(matchFlagField, result.get(MATCH_FLAG));
        // Without a message in the result, the bill's earlier message stays in place and is not
        // cleared.
        if (result.containsKey(MATCH_FLAG_MSG)) {
            bill.set(matchFlagMsgField, result.get(MATCH_FLAG_MSG));
        }
    }

    private static String getFlag(BigDecimal matchAmount, BigDecimal unMatchAmount) {
        // The order of checks matters: both zero gives NONEED, nothing matched gives NONE, nothing
        // unmatched gives ALL, and anything else gives SOME. For example, matched 60 and unmatched
        // 40 gives SOME.
        if (matchAmount.signum() == 0 && unMatchAmount.signum() == 0) {
            return AutoMatchFlagEnum.NONEED.getValue();
        } else if (matchAmount.signum() == 0) {
            return AutoMatchFlagEnum.NONE.getValue();
        } else if (unMatchAmount.signum() == 0) {
            return AutoMatchFlagEnum.ALL.getValue();
        }
        return AutoMatchFlagEnum.SOME.getValue();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

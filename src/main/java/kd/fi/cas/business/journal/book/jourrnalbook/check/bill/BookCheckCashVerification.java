/*
 * Decides which cash verification bills need journals and builds them. A bill qualifies only when
 * its checkresult is "1" or "2", its organisation's system parameter cs105 is "0" or "3", and its
 * inventory surplus or deficit is non-zero. Parameters are fetched once for all distinct
 * organisations in the batch. CashVerificationBookJournalBuilder builds the journals, and the
 * inherited common check then runs on them.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check.bill;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.journal.CashVerificationBookJournalBuilder;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 现金盘点单记账校验
 *
 */
public class BookCheckCashVerification extends AbstractBookCheck {

    private static final Log log = LogFactory.getLog(BookCheckCashVerification.class);
    /**
     * The checkresult values that let a bill be booked.
     */
    private static final Set<String> NEEDBOOKFLAG = Sets.newHashSet("1", "2");

    static class Singleton {
        private static BookCheckCashVerification instance = new BookCheckCashVerification();
    }

    public static BookCheckCashVerification getInstance() {
        return Singleton.instance;
    }


    @Override
    public List<DynamicObject> checkNeedBook(List<DynamicObject> bizBills, List<BookCheckResult> results_out) {
        if (bizBills == null || bizBills.size() == 0) {
            return new ArrayList<>();
        }
        List<DynamicObject> returns = new ArrayList<>(bizBills.size());
        //需判断各组织的系统参数cs105
        Set<Long> orgids = getOrgIds(bizBills);
        // One lookup covers every distinct organisation in the batch; the returned map is keyed by
        // the organisation id as a string.
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgids));
        for (DynamicObject bizBill : bizBills) {
            Long orgId = bizBill.getDynamicObject("org").getLong("id");
            // The id is turned into a string with orgId + "" to match the map's keys.
            Object sysParam = systemParamsMap.get(orgId + "").get("cs105");
            // All three conditions must hold. For example, checkresult "1", cs105 "0", surplus 0
            // and deficit 50 is booked, while surplus 0 and deficit 0 is skipped.
            if (NEEDBOOKFLAG.contains(bizBill.getString("checkresult")) && isNeedBookSysParam(sysParam) &&
                    (notZeroAmount(bizBill.getBigDecimal("inventorysurplus")) || notZeroAmount(bizBill.getBigDecimal("inventorydeficit")))) {
                returns.add(bizBill);
            }else {
                // A skipped bill is only logged by its bill number and adds nothing to
                // results_out.
                log.info("===={}.BookCheckCashVerification.checkNeedBook.neednotbook===", bizBill.getString("billno"));
            }
        }
        return returns;
    }

    private Set<Long> getOrgIds(List<DynamicObject> bizBills) {
        return bizBills.stream().map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
    }


    @Override
    public List<BookInfo> getBookInfos(List<DynamicObject> bizBills, Map<Long, Exception> results_out) {
        if (bizBills == null || bizBills.size() == 0) {
            return new ArrayList<>();
        }
        DynamicObjectCollection bizBillsCols = new DynamicObjectCollection();
        bizBillsCols.addAll(bizBills);
        return map2List(new CashVerificationBookJournalBuilder().getJournalList(bizBillsCols, results_out));
    }

    //系统参数cs105为0或3时需要记账
    private boolean isNeedBookSysParam(Object sysParam) {
        // Calling equals on the literal means a null parameter gives false.
        return ("0".equals(sysParam) || "3".equals(sysParam));
    }


    public boolean notZeroAmount(BigDecimal amount) {
        // compareTo ignores scale, so 0.00 counts as zero here.
        return (BigDecimal.ZERO.compareTo(amount) != 0);
    }
}

/*
 * Runs a two-stage check on whether business bills can have journals generated. doValidateBook
 * first narrows the bills through checkNeedBook and builds BookInfo objects through getBookInfos,
 * which collects per-bill exceptions into a map. It turns each collected exception into a
 * BookCheckResult, then passes the built infos to check, which uses the common checker by default.
 * Subclasses override these hooks, and map2List turns a per-bill journal map into the BookInfo
 * list.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.journal.book.jourrnalbook.check.BookCommonCheck;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 记账检查抽象类
 *
 */
public abstract class AbstractBookCheck {

    /**
     * 可以过滤不需要生成日记账的业务对象
     * @param bizBills
     * @param results_out
     * @return
     */
    protected List<DynamicObject> checkNeedBook(List<DynamicObject> bizBills, List<BookCheckResult> results_out) {
        return bizBills;
    }

    /**
     * 根据这些单据获取需要生成的日记账信息
     * @param bizBills
     * @param results_out
     * @return
     */
    protected List<BookInfo> getBookInfos(List<DynamicObject> bizBills, Map<Long, Exception> results_out) {
        return null;
    }

    /**
     * 校验日记账是否能够生成
     * @param bizBills
     * @param results_out
     * @return
     */
    public List<BookInfo> doValidateBook(List<DynamicObject> bizBills, List<BookCheckResult> results_out) {
        // Keyed by business bill id, so one bill can record only one exception; each entry becomes
        // one result carrying the exception message.
        Map<Long, Exception> exceptions = new HashMap<>(16);
        List<BookInfo> bookInfos = getBookInfos(checkNeedBook(bizBills, results_out), exceptions);
        for (Map.Entry<Long, Exception> exceptionEntry : exceptions.entrySet()) {
            BookCheckResult result = new BookCheckResult();
            result.setBizId(exceptionEntry.getKey());
            result.setInfo(exceptionEntry.getValue().getMessage());
            results_out.add(result);
        }

        // results_out gathers results from the filter, the exception map and check alike.
        return check(bookInfos, results_out);
    }

    /**
     * 校验
     * @param bookInfos
     * @param results_out
     * @return
     */
    protected List<BookInfo> check(List<BookInfo> bookInfos, List<BookCheckResult> results_out) {
        return BookCommonCheck.getInstance().check(bookInfos, results_out);
    }

    /**
     * Turns each map entry into one BookInfo and skips entries whose list is null or empty; for
     * example {101:[j1,j2], 102:[]} gives a single BookInfo with bizId 101 and two book objects.
     */
    protected List<BookInfo> map2List(Map<Long, List<DynamicObject>> journalLists) {
        if (journalLists == null || journalLists.size() == 0) {
            return new ArrayList<>();
        }
        List<BookInfo> returns = new ArrayList<>(journalLists.size());
        for (Map.Entry<Long, List<DynamicObject>> billJournals : journalLists.entrySet()) {
            List<DynamicObject> journals = billJournals.getValue();
            if (journals == null || journals.size() <= 0) {
                continue;
            }
            BookInfo info = new BookInfo();
            info.setBizId(billJournals.getKey());
            // The bill type is read from the first journal's entity type, so every journal in a
            // list is taken to share that type.
            info.setBizBillType(journals.get(0).getDataEntityType().getName());
            info.setBookObjs(billJournals.getValue());
            returns.add(info);
        }
        return returns;
    }
}

/*
 * Filters book infos down to the journal rows that may be booked and records a failure message in
 * the caller's results_out list for each rejected row. check guards against empty input and hands
 * off to checkValidate. checkValidate loads each organization's init status and current period,
 * and each cash account's close status, in bulk. It then runs five checks on each journal row in a
 * fixed order and stops at the first one that fails. Each check that fails appends its own
 * BookCheckResult, built by createResult, before returning false. Rows that pass are regrouped
 * into new BookInfo objects that carry the source bill's id, number and type.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.JournalErrorCode;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.DateUtils;

/**
 * 记账通用校验类
 */
public class BookCommonCheck {

    static class Singleton {
        private static BookCommonCheck instance = new BookCommonCheck();
    }

    public static BookCommonCheck getInstance() {
        return BookCommonCheck.Singleton.instance;
    }

    /**
     * 检查记账条件是否满足
     *
     * @param bookInfos   记账信息
     * @param results_out 不能记账的信息
     * @return 检查通过的信息
     */
    public List<BookInfo> check(List<BookInfo> bookInfos, List<BookCheckResult> results_out) {
        if (bookInfos == null || bookInfos.size() == 0) {//没有需要记账的流水数据直接返回，记账校验结果也为空
            return new ArrayList<>();
        }
        return checkValidate(bookInfos, results_out);

    }

    /**
     * A book info whose rows all fail adds nothing to the output, so the returned list can be
     * shorter than the input. For example, a book info whose rows 1 and 3 pass is returned holding
     * just those two rows.
     */
    private List<BookInfo> checkValidate(List<BookInfo> bookInfos, List<BookCheckResult> results_out) {
        List<BookInfo> results = null;
        if (bookInfos == null || bookInfos.size() == 0) {//没有需要记账的流水数据直接返回，记账校验结果也为空
            return new ArrayList<>();
        }
        results = new ArrayList<>();
        Set<Long> orgIds = new HashSet<>(bookInfos.size());
        for (BookInfo bookInfo : bookInfos) {
            // Orgs from every journal row are gathered up front so init status and current period
            // are looked up once per batch, not once per row. A book info without journal rows is
            // skipped here as in the check loop below.
            if (bookInfo.getBookObjs() == null) {
                continue;
            }
            orgIds.addAll(bookInfo.getBookObjs().stream().map(o -> DynamicObjectHelper.getPk(o, "org")).collect(Collectors.toSet()));
        }

        //1、判断当前期初是否启用
        Map<Long, Boolean> isInitEnables = SystemStatusCtrolHelper.isInitEnable(orgIds);

        //2、判断账户是否注销状态,并且查询出当前启用期间
        Map<Object, DynamicObject> accountcashs = this.queryDatas("cas_accountcash", "id,closestatus", "id", getAccounts(bookInfos));
        // Holds current-period records keyed by org id, read later by checkPeriod.
        Map<Long, DynamicObject> systemStatus = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);

        // When the init-status lookup returns null or an empty map, this loop is skipped entirely:
        // an empty list is returned and no failure is recorded for any row.
        if (isInitEnables != null && isInitEnables.size() > 0) {
            for (BookInfo bookInfo : bookInfos) {
                List<DynamicObject> bookJs = bookInfo.getBookObjs();
                if (bookJs == null || bookJs.size() == 0) {
                    continue;
                }
                // A new BookInfo is built instead of trimming the input, so the caller's book
                // infos keep all their rows.
                BookInfo result = new BookInfo();
                List<DynamicObject> objs = new ArrayList<>();
                for (DynamicObject bookJ : bookJs) {
                    //1、判断当前期初是否启用
                    if (!checkisInitEnables(bookInfo, bookJ, isInitEnables, results_out))//校验未通过
                        continue;
                    //2、判断账户是否注销状态
                    if (!checkisLogoff(bookInfo, bookJ, accountcashs, results_out)) {
                        continue;
                    }
                    //3、判断操作组织是否该账户授权
                    if (!checkhasAuthority(bookInfo, bookJ, results_out)) {
                        continue;
                    }
                    //4、单据业务日期不能大于记账日期
                    if (!checkBizDate(bookInfo, bookJ, results_out))
                        continue;
                    // 5、单据期间,是否数据有期间或者是调整期间
                    if (!checkPeriod(bookInfo, bookJ, systemStatus, results_out)) {
                        continue;
                    }

                    // Reached only when all five checks have passed.
                    objs.add(bookJ);
                }
                if (objs.size() > 0) {
                    result.setBookObjs(objs);
                    result.setBizId(bookInfo.getBizId());
                    result.setBizBillNo(bookInfo.getBizBillNo());
                    result.setBizBillType(bookInfo.getBizBillType());
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * 1、判断当前期初是否启动
     */
    private boolean checkisInitEnables(BookInfo bookInfo, DynamicObject bookJ, Map<Long, Boolean> isInitEnables, List<BookCheckResult> results_out) {
        // An org whose id is missing from the map counts as not initialised, through isTrue. The
        // message text comes from SystemStatusCtrolHelper for that org.
        Long orgId = DynamicObjectHelper.getPk(bookJ, "org");
        if (!isTrue(isInitEnables, orgId)) {
            results_out.add(createResult(bookInfo, SystemStatusCtrolHelper.getNotInitMsg(orgId)));
            return false;
        }
        return true;
    }

    /**
     * 2、判断账户是否注销状态
     */
    private boolean checkisLogoff(BookInfo bookInfo, DynamicObject bookJ, Map<Object, DynamicObject> accountcashs, List<BookCheckResult> results_out) {
        // Bank journal rows carry no cash account, so only other journal types are tested. A cash
        // account whose closestatus is anything other than 0 rejects the row, and an empty account
        // id passes.
        String entityName = bookJ.getDynamicObjectType().getName();
        if (!"cas_bankjournal".equals(entityName)) {//银行日记账没有账户信息
            Long accountId = DynamicObjectHelper.getPk(bookJ, "accountcash");
            if (!CasHelper.isEmpty(accountId) && 0 != accountcashs.get(accountId).getInt("closestatus")) {
                results_out.add(createResult(bookInfo, new CasErrorCode().ACCT_IS_CLOSE().getMessage()));
                return false;
            }
        }
        return true;
    }

    /**
     * 3、判断操作组织是否有银行账户权限
     */
    private boolean checkhasAuthority(BookInfo bookInfo, DynamicObject bookJ, List<BookCheckResult> results_out) {
        // Only bank journal rows are checked here: the row's org must be allowed to use the row's
        // bank account, as AccountBankHelper.isEntrustCanUseAccount decides. A row with an empty
        // bank account id passes.
        long orgId = DynamicObjectHelper.getPk(bookJ, "org");
        String entityName = bookJ.getDynamicObjectType().getName();
        if ("cas_bankjournal".equals(entityName)) {//目前只判断银行日记账
            Long accountBankId = DynamicObjectHelper.getPk(bookJ, "accountbank");
            if (!CasHelper.isEmpty(accountBankId) && !AccountBankHelper.isEntrustCanUseAccount(orgId, accountBankId)) {
                results_out.add(createResult(bookInfo, new CasErrorCode().ORG_NOT_ACCTAUTH().getMessage()));
                return false;
            }
        }
        return true;
    }


    /**
     * 4、单据业务日期不能大于记账日期
     */
    private boolean checkBizDate(BookInfo bookInfo, DynamicObject bookJ, List<BookCheckResult> results_out) {
        // Parameter cs104 is read for each row's own org. Only the value 2 turns this check on,
        // and any other value lets the row pass.
        int cs104 = SystemParameterHelper.getParameterInteger(DynamicObjectHelper.getPk(bookJ, "org"), "cs104");//记账日期控制
        if (cs104 == 2) {
            // The time of day is dropped from the business date only. A business date later in the
            // same day as the book date therefore still passes, and only a later calendar day
            // fails.
            Date bizDate = DateUtils.truncateDate(bookJ.getDate("bizDate"));// 去掉时间部分
            if (bizDate.compareTo(bookJ.getDate("bookDate")) > 0) {//记账日期控制为记账日期
                results_out.add(createResult(bookInfo, new JournalErrorCode().BIZDATE_LARGETHAN_SYSDATE().getMessage()));
                return false;
            }
        }
        return true;
    }

    /**
     * 5、单据期间,是否数据有期间或者是调整期间
     */
    private boolean checkPeriod(BookInfo bookInfo, DynamicObject bookJ, Map<Long, DynamicObject> systemStatus, List<BookCheckResult> results_out) {
        // A row without a period is rejected as being outside any period.
        if (bookJ.get("period") == null) {
            results_out.add(createResult(bookInfo, new JournalErrorCode().BEYONDPERIOD_CANNOT_BOOK().getMessage()));
            return false;
        }
        DynamicObject currentPeriod = systemStatus.get(DynamicObjectHelper.getPk(bookJ, "org"));
        // If the org has no entry in the current-period map, only the missing-period test above
        // applies.
        if (currentPeriod != null) {
            // The org's current period is used, falling back to its start period when none is set.
            // The full period record is then loaded to read isadjustperiod, and booking into an
            // adjustment period is refused.
            DynamicObject curPeriodDy = currentPeriod.getDynamicObject("currentperiod");
            if (curPeriodDy == null) {
                curPeriodDy = currentPeriod.getDynamicObject("startperiod");
            }
            currentPeriod = PeriodHelper.getPeriodById(curPeriodDy.getLong("id"));
            if (currentPeriod.getBoolean("isadjustperiod")) {
                results_out.add(createResult(bookInfo, new JournalErrorCode().ADJUSTPERIOD_CANNOT_BOOK().getMessage()));
                return false;
            }
        }
        return true;
    }


    /**
     * A missing entry counts as false, so a null Boolean is never unboxed.
     */
    private boolean isTrue(Map<Long, Boolean> isInitEnables, Long id) {
        return isInitEnables.get(id) != null && isInitEnables.get(id);
    }

    /**
     * Only the bill id, bill number and message are copied, and the bill type is not set on the
     * failure record.
     */
    private BookCheckResult createResult(BookInfo bookInfo, String info) {
        BookCheckResult result = new BookCheckResult();
        result.setBizId(bookInfo.getBizId());
        result.setBizBillNo(bookInfo.getBizBillNo());
        result.setInfo(info);
        return result;
    }

    /**
     * Gathers cash account ids from every non-bank journal row in all book infos, for the single
     * bulk lookup of close status.
     */
    private Set<Long> getAccounts(List<BookInfo> bookInfos) {
        if (bookInfos == null || bookInfos.size() == 0) {
            return new HashSet<>();
        }
        Set<Long> returns = new HashSet<>(bookInfos.size());
        for (BookInfo bookInfo : bookInfos) {
            List<DynamicObject> bookObjs = bookInfo.getBookObjs();
            if (bookObjs != null && bookObjs.size() > 0) {
                for (DynamicObject bookObj : bookObjs) {
                    String entityName = bookObj.getDynamicObjectType().getName();
                    if (!"cas_bankjournal".equals(entityName)) {//银行日记账没有账户信息
                        returns.add(DynamicObjectHelper.getPk(bookObj, "accountcash"));
                    }
                }
            }
        }
        return returns;
    }

    /**
     * Loads the formId records whose filtField is in values through the platform cache, and
     * checkisLogoff reads the result by account id. An empty id set skips the query and returns an
     * empty map.
     */
    private Map<Object, DynamicObject> queryDatas(String formId, String selectFields, String filtField, Set<Long> values) {
        if (values == null || values.size() == 0) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter(filtField, "in", values);
        return BusinessDataServiceHelper.loadFromCache(formId, selectFields, filter.toArray());
    }

}

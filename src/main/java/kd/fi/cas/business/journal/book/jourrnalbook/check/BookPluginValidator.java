/*
 * Platform validator that runs the booking checks on the bills being processed and marks each
 * failing bill with an error. The checks are chosen by this validator's entityKey. The book infos
 * that pass are kept in okBookInfos for reading after validate, in the form that the two-argument
 * BookJournalService.doBook accepts.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.journal.book.jourrnalbook.check.bill.BookCheckFactory;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.StringUtils;

public class BookPluginValidator extends AbstractValidator {

    /**
     * Stays null until validate has run with at least one bill.
     */
    private List<BookInfo> okBookInfos;

    public List<BookInfo> getOkBookInfos() {
        return okBookInfos;
    }

    @Override
    public void validate() {
        List<DynamicObject> bizBills = Arrays.stream(dataEntities).map(d -> d.getDataEntity()).collect(Collectors.toList());
        if (bizBills.size() > 0) {
            List<BookCheckResult> results = new ArrayList<>();
            okBookInfos = BookCheckFactory.getBookCheckService(entityKey).doValidateBook(bizBills, results);
            // A bill can fail more than once, for example on several journal rows; it keeps its
            // first message.
            Map<Long, String> resultMaps = results.stream().collect(Collectors.toMap(o -> o.getBizId(), o -> o.getInfo(), (a, b) -> a));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                // Bills are matched to their failures by their id field.
                String info = resultMaps.get(bill.getLong("id"));
                if (!StringUtils.isEmpty(info)) {
                    addMessage(dataEntity, info, ErrorLevel.Error);
                }
            }
        }
    }

}

/*
 * Platform validator that asks the journal adapter whether booking may be cancelled for the bills
 * being processed. Each exception the adapter reports for a bill becomes an error message on that
 * bill. The adapter is supplied at construction and is used by every validate call.
 */
package kd.fi.cas.business.journal.book.cancelbook.check;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.business.journal.JournalServiceAdapter;

public class CancelBookPluginValidator extends AbstractValidator {

    private JournalServiceAdapter journalServiceAdapter = null;

    public CancelBookPluginValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        Map<Long, DynamicObject> billsById = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), o -> o.getDataEntity()));
        Map<Long, Exception> errorResult = new HashMap<>();
        // The adapter fills errorResult keyed by bill id, so a bill missing from that map passed
        // the check.
        journalServiceAdapter.validateCancelBooks(billsById, errorResult, new HashMap<>(), true);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Exception error = errorResult.get(bill.getLong("id"));
            if (error != null) {
                addMessage(dataEntity, error.getMessage(), ErrorLevel.Error);
            }
        }
    }
}

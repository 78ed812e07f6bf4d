package kd.fi.cas.helper;

/**
 * Journal booking rules of an org.
 */
public class CasBankJournalHelper {

    /**
     * System parameter: the org books the journals of its bills by their settlement type (the
     * types listed in the extended configuration).
     */
    private static final String PARAM_BOOK_BY_SETTLETYPE = "considerbillbookjournal";

    /**
     * Whether the org books the journals of its bills by settlement type.
     */
    public static boolean considerBillBookJournal(long orgId) {
        Object value = SystemParameterHelper.getCASParamByOrgIds(orgId, PARAM_BOOK_BY_SETTLETYPE);
        // The parameter may come back as a Boolean or as text; anything else, including null,
        // counts as false.
        return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }
}

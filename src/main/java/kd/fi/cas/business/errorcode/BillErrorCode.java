package kd.fi.cas.business.errorcode;

/**
 * Base of the bill error codes (journal and payment).
 */
public class BillErrorCode {
}

package kd.fi.cas.business.paysche.bean;

/**
 * A changed link between a pay bill and its pay schedule; the release service keeps a list of
 * them for its caller but fills none.
 */
public class ChangeLinkInfo {
}

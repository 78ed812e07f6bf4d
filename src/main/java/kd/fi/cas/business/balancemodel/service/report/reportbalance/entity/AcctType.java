/*
 * Holder for two sets of account ids, directly connected and not; the setters keep the caller's
 * sets as given, so later changes to those sets show through.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Set;

public class AcctType {
    private Set<Long> directIds;// 直联账户id
    private Set<Long> noDirectIds;// 非直联账户id

    public Set<Long> getDirectIds() {
        return directIds;
    }

    public void setDirectIds(Set<Long> directIds) {
        this.directIds = directIds;
    }

    public Set<Long> getNoDirectIds() {
        return noDirectIds;
    }

    public void setNoDirectIds(Set<Long> noDirectIds) {
        this.noDirectIds = noDirectIds;
    }

}

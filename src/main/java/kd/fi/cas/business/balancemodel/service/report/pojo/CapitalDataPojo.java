/*
 * Carries four id sets. Each setter stores the set it is given and each getter returns that same
 * reference, so a caller that edits a returned set changes what this holder contains.
 */
package kd.fi.cas.business.balancemodel.service.report.pojo;

import java.util.Set;

/**
 * The ids found in a balance DataSet: orgs, cash accounts, bank accounts and currencies.
 */
public class CapitalDataPojo {
    /**
     * Every set stays null until its setter is called, so readers must handle null.
     */
    private Set<Long> orgIds;// 组织id
    private Set<Long> cashAcctIds;// 现金账户id
    private Set<Long> bankAcctIds;// 银行账户id
    private Set<Long> currencyIds;// 币种id

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getCashAcctIds() {
        return cashAcctIds;
    }

    public void setCashAcctIds(Set<Long> cashAcctIds) {
        this.cashAcctIds = cashAcctIds;
    }

    public Set<Long> getBankAcctIds() {
        return bankAcctIds;
    }

    public void setBankAcctIds(Set<Long> bankAcctIds) {
        this.bankAcctIds = bankAcctIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }
}

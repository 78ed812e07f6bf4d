/*
 * Carries one movement from a bill into the balance log. BalanceModelLogUtil fills the ids and
 * amounts, turning null amounts into zero, and the log writer reads them back as insert values.
 * cashAcct decides which account column gets acctid, and the sign of debitamount decides the debit
 * flag.
 */
package kd.fi.cas.business.balancemodel.log.bean;

import java.math.BigDecimal;

/**
 * The movement of one bill or bill entry for the balance log: org, account, currency, debit and
 * credit, and period.
 */
public class BillDataInfo {

    private Long billid;
    private String billno;
    private Long orgid;
    private Long acctid;
    private Long currencyid;
    /**
     * Never null when built through BalanceModelLogUtil; the log writer calls signum on it, so a
     * value set here directly must not be null either.
     */
    private BigDecimal debitamount;
    private BigDecimal creditamount;
    /**
     * A period record id, not a date; the reset log writes it right after the balance type.
     */
    private Long period;
    /**
     * When true, acctid goes into the cash-account column and 0 into the bank column; when false,
     * the other way round.
     */
    private boolean cashAcct;
    /**
     * The reset log sets both year amounts to zero and writes them as its last two columns.
     */
    private BigDecimal yearDebit;
    private BigDecimal yearCredit;

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getAcctid() {
        return acctid;
    }

    public void setAcctid(Long acctid) {
        this.acctid = acctid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public BigDecimal getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(BigDecimal debitamount) {
        this.debitamount = debitamount;
    }

    public BigDecimal getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(BigDecimal creditamount) {
        this.creditamount = creditamount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isCashAcct() {
        return cashAcct;
    }

    public void setCashAcct(boolean cashAcct) {
        this.cashAcct = cashAcct;
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }
}

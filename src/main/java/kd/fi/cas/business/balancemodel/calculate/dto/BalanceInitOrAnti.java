/*
 * Collects initialization or anti-initialization records, each holding an org, account, currency,
 * amount, period, form type, creation time and yearly debit and credit, and can sort them by
 * creation time. Callers add records, may sort, and then read the same list back through the
 * getter. The getter returns the live list, so the sort and any changes made by a caller act on
 * this one list.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BalanceInitOrAnti {

	private static final Log logger = LogFactory.getLog(BalanceInitOrAnti.class);

	/**
	 * Package-private and created with room for 32 entries; it is the only state of the outer
	 * class and is shared with every caller of the getter.
	 */
	List<BalanceInitOrAntiInit> balanceInitOrAntiInitList = new ArrayList<>(32);

	public void addBalanceInitOrAnti(BalanceInitOrAntiInit balanceInitOrAntiInit) {
		this.balanceInitOrAntiInitList.add(balanceInitOrAntiInit);
	}

	public List<BalanceInitOrAntiInit> getBalanceInitOrAntiInitList() {
		return balanceInitOrAntiInitList;
	}

	/**
	 * Despite the name, this sorts in place by creation time in ascending order, oldest record
	 * first, because the comparator passes b1 before b2.
	 */
	public void orderBalanceInitOrAntiDESC() {
		// An empty list returns at once without building a comparator.
		if (balanceInitOrAntiInitList.size() == 0) {
			return;
		}
		Collections.sort(balanceInitOrAntiInitList, new Comparator<BalanceInitOrAntiInit>() {
			@Override
			public int compare(BalanceInitOrAntiInit b1, BalanceInitOrAntiInit b2) {
				try {
					// Equal times compare as equal and keep their order; a null create date
					// throws, is logged and yields 0 for that pair.
					return Long.compare(b1.getCreateDate().getTime(), b2.getCreateDate().getTime());
				} catch (Exception e) {
					logger.error("error:", e);
				}
				return 0;
			}
		});
	}

	/**
	 * One record. Equality and hash depend only on the creation time, so two records with
	 * different ids or accounts but the same timestamp count as equal, and a hash set would keep
	 * only one of them.
	 */
	public static class BalanceInitOrAntiInit {

		private Long id;
		private DynamicObject org;
		private DynamicObject bankAcct;
		private DynamicObject cashAcct;
		private DynamicObject currency;
		private BigDecimal amount;
		private boolean isDo;
		private String balanceType;
		private DynamicObject period;
		private String formType;
		private Date createDate;
		private BigDecimal yearDebit;
		private BigDecimal yearCredit;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public DynamicObject getOrg() {
			return org;
		}

		public void setOrg(DynamicObject org) {
			this.org = org;
		}

		public DynamicObject getBankAcct() {
			return bankAcct;
		}

		public void setBankAcct(DynamicObject bankAcct) {
			this.bankAcct = bankAcct;
		}

		public DynamicObject getCashAcct() {
			return cashAcct;
		}

		public void setCashAcct(DynamicObject cashAcct) {
			this.cashAcct = cashAcct;
		}

		public DynamicObject getCurrency() {
			return currency;
		}

		public void setCurrency(DynamicObject currency) {
			this.currency = currency;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public boolean isDo() {
			return isDo;
		}

		public void setDo(boolean aDo) {
			isDo = aDo;
		}

		public String getBalanceType() {
			return balanceType;
		}

		public void setBalanceType(String balanceType) {
			this.balanceType = balanceType;
		}

		public DynamicObject getPeriod() {
			return period;
		}

		public void setPeriod(DynamicObject period) {
			this.period = period;
		}

		public String getFormType() {
			return formType;
		}

		public void setFormType(String formType) {
			this.formType = formType;
		}

		public Date getCreateDate() {
			return createDate;
		}

		public void setCreateDate(Date createDate) {
			this.createDate = createDate;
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

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof BalanceInitOrAntiInit)) {
				return false;
			}
			BalanceInitOrAntiInit that = (BalanceInitOrAntiInit) o;
			// Both creation dates are dereferenced, so equals throws a NullPointerException when
			// either date is null; hashCode handles a null date through Objects.hash.
			return this.createDate.getTime() == that.createDate.getTime();
		}

		@Override
		public int hashCode() {
			return Objects.hash(createDate);
		}
	}
}

package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The payee's bank details a payment bill needs, taken from the payee's bank account.
 */
public class PaymentPayeeInfo {

    private String payeeRecName;

    private String bankName;

    private String bankNumber;

    /**
     * From a bd_accountbanks account: the account holder's name, and the name and clearing
     * number of the account's bank (bd_finorginfo).
     */
    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        // A null accountBank throws NullPointerException.
        PaymentPayeeInfo info = new PaymentPayeeInfo();
        info.payeeRecName = accountBank.getString("acctname");
        DynamicObject bank = accountBank.getDynamicObject("bank");
        // Without a bank, the bank name and number stay null while the holder's name is still
        // taken.
        if (bank != null) {
            info.bankName = bank.getString("name");
            info.bankNumber = bank.getString("union_number");
        }
        return info;
    }

    public String getPayeeRecName() {
        return payeeRecName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankNumber() {
        return bankNumber;
    }
}

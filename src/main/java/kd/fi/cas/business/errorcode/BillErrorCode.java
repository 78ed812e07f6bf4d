package kd.fi.cas.business.errorcode;

/**
 * 单据提示语的公共父类，各单据的提示语类继承它。
 */
public class BillErrorCode {
}

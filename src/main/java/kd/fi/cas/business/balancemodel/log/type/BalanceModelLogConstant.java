package kd.fi.cas.business.balancemodel.log.type;

import java.util.Arrays;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.fi.cas.consts.DBRouteConst;

/**
 * 用作配置参数，一次执行多少条数据，表字段名，表tips，查询的字段
 *
 */

public class BalanceModelLogConstant
{
    /**
     * 日志存放数据库
     */
    public static final DBRoute dbRoute = DBRouteConst.cas;

    /**
     * 每次查询和执行更新数据量
     */
    public static final int SQLBATCH = 10000;
    /**
     * 异常日志tips
     */
    public static final String LOGTIP = "casBalanceModelLog:";

    /**
     * 字段别名
     */
    public static final String BILLID = "billid",
        BILLNO = "billno",
        ORGID = "orgid",
        ACCTID = "acctid",
        CURRENCYID = "currencyid",
        DEBITAMOUNT = "debitamount",
        CREDITAMOUNT = "creditamount",
        BIZDATE = "bizdate",
        PERIOD = "period",
        RESETPERIOD = "reSetPeriod";


    
    /** begin 查询单据表的字段，此处查询别名是配置好的 */
    /** 收款单，付款单： 业务日期：bookdate */
    public static final String SELFIELDS_J = "id " + BILLID + " ,"//
        + "billno " + BILLNO + " ,"//
        + "org " + ORGID + ","//
        + "accountbank " + ACCTID + ","//
        + "currency " + CURRENCYID + "," //
        + "debitamount " + DEBITAMOUNT + ", "//
        + "creditamount " + CREDITAMOUNT + ","//
        + "bookdate " + BIZDATE + ", 0 " + PERIOD + " ";
    /** 普通收款单，普通付款单，票据：业务日期：bizdate */
    public static final String SELFIELDS_S = "id " + BILLID + " ,"//
        + "billno " + BILLNO + " ,"//
        + "org " + ORGID + ","//
        + "accountbank " + ACCTID + ","//
        + "currency " + CURRENCYID + "," //
        + "debitamount " + DEBITAMOUNT + ", "//
        + "creditamount " + CREDITAMOUNT + ","//
        + "bizdate " + BIZDATE + ", 0 " + PERIOD + " ";
    /** 现金日记账：业务日期：bookdate */
    public static final String SELFIELDS_C = "id " + BILLID + " ,"//
        + "billno " + BILLNO + " ,"//
        + "org " + ORGID + ","//
        + "accountcash " + ACCTID + ","//
        + "currency " + CURRENCYID + "," //
        + "debitamount " + DEBITAMOUNT + ", "//
        + "creditamount " + CREDITAMOUNT + ","//
        + "bookdate " + BIZDATE + ", 0 " + PERIOD + " ";
    /** 银行对账单：业务日期：bizdate */
    public static final String SELFIELDS_B = "id " + BILLID + " ,"//
        + "billno " + BILLNO + " ,"//
        + "company " + ORGID + ","//
        + "accountbank " + ACCTID + ","//
        + "currency " + CURRENCYID + "," //
        + "creditamount " + DEBITAMOUNT + ", "//
        + "debitamount " + CREDITAMOUNT + ","//
        + "bizdate " + BIZDATE + ", 0 " + PERIOD + " ";
    /** end */
    /** begin 插入的表字段 */
    public static final List<String> LOGINSERTFIELDS = Arrays.asList("fid", "fsourcebillid", "fsourcebillno", "forgid", "fbankacctid", "fcashacctid", "fcurrencyid", "famount", "fisdebit", "foperatetype", "fisdo", "fcreatdate", "fcreater", "fbalancetype", "fbizdate", "fcount");

    /** 重置的时候插入的表字段 */
    public static final List<String> LOGINSERTFIELDS_RESET = Arrays.asList("fid", "fsourcebillid", "fsourcebillno", "forgid", "fbankacctid", "fcashacctid", "fcurrencyid", "famount", "fisdebit", "foperatetype", "fisdo", "fcreatdate", "fcreater", "fbalancetype", "fperiod", "fformtype", "fyeardebit", "fyearcredit");

}

-- DDL of the tables the given SQL touches, run by the host stand-in (kd.bos.db.DB) on its in-memory H2 database
-- at first use and after every kd.bos.stub.StandIn.reset(). Plain CREATE TABLE, only the columns used.

-- balance model
CREATE TABLE t_cas_balance_upgrade (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    ftype VARCHAR(10),
    fstatus VARCHAR(1),
    fcomebalance VARCHAR(1),
    fcreatedate TIMESTAMP,
    flastpageid BIGINT,
    ffinishdate TIMESTAMP,
    fcaldate TIMESTAMP
);
CREATE TABLE T_CAS_JournalBalance (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    ftype VARCHAR(10)
);
CREATE TABLE t_cas_balancecash (
    FID BIGINT PRIMARY KEY,
    FORGID BIGINT,
    FACCOUNTID BIGINT,
    FCURRENCYID BIGINT,
    FMONTHSTART DECIMAL(23, 10),
    FMONTHBALANCE DECIMAL(23, 10),
    FSTARTDATE TIMESTAMP,
    FENDDATE TIMESTAMP,
    FYEAR INT,
    FMONTH INT,
    FPAYAMOUNT DECIMAL(23, 10),
    FREVENUEAMOUNT DECIMAL(23, 10),
    FISRESET VARCHAR(1) DEFAULT '0',
    FISUPGRADE VARCHAR(1) DEFAULT '0',
    FYEARSTART DECIMAL(23, 10),
    FYEARBALANCE DECIMAL(23, 10),
    FYEARPAYAMOUNT DECIMAL(23, 10),
    FYEARRECAMOUNT DECIMAL(23, 10),
    FSTROKE INT DEFAULT 0
);
CREATE TABLE t_cas_balancejournal (
    FID BIGINT PRIMARY KEY,
    FORGID BIGINT,
    FACCOUNTID BIGINT,
    FCURRENCYID BIGINT,
    FMONTHSTART DECIMAL(23, 10),
    FMONTHBALANCE DECIMAL(23, 10),
    FSTARTDATE TIMESTAMP,
    FENDDATE TIMESTAMP,
    FYEAR INT,
    FMONTH INT,
    FPAYAMOUNT DECIMAL(23, 10),
    FREVENUEAMOUNT DECIMAL(23, 10),
    FISRESET VARCHAR(1) DEFAULT '0',
    FISUPGRADE VARCHAR(1) DEFAULT '0',
    FYEARSTART DECIMAL(23, 10),
    FYEARBALANCE DECIMAL(23, 10),
    FYEARPAYAMOUNT DECIMAL(23, 10),
    FYEARRECAMOUNT DECIMAL(23, 10),
    FSTROKE INT DEFAULT 0
);
CREATE TABLE t_cas_balancestate (
    FID BIGINT PRIMARY KEY,
    FORGID BIGINT,
    FACCOUNTID BIGINT,
    FCURRENCYID BIGINT,
    FMONTHSTART DECIMAL(23, 10),
    FMONTHBALANCE DECIMAL(23, 10),
    FSTARTDATE TIMESTAMP,
    FENDDATE TIMESTAMP,
    FYEAR INT,
    FMONTH INT,
    FPAYAMOUNT DECIMAL(23, 10),
    FREVENUEAMOUNT DECIMAL(23, 10),
    FISRESET VARCHAR(1) DEFAULT '0',
    FISUPGRADE VARCHAR(1) DEFAULT '0',
    FYEARSTART DECIMAL(23, 10),
    FYEARBALANCE DECIMAL(23, 10),
    FYEARPAYAMOUNT DECIMAL(23, 10),
    FYEARRECAMOUNT DECIMAL(23, 10),
    FSTROKE INT DEFAULT 0
);
CREATE TABLE t_cas_balancelog_init (
    fid BIGINT PRIMARY KEY,
    fsourcebillid BIGINT,
    fsourcebillno VARCHAR(80),
    forgid BIGINT,
    fbankacctid BIGINT,
    fcashacctid BIGINT,
    fcurrencyid BIGINT,
    famount DECIMAL(23, 10),
    fisdebit VARCHAR(1),
    foperatetype VARCHAR(20),
    fisdo VARCHAR(1) DEFAULT '0',
    fcreatdate TIMESTAMP,
    fcreater BIGINT,
    fbalancetype VARCHAR(10),
    fperiod BIGINT,
    fformtype VARCHAR(30),
    fyeardebit DECIMAL(23, 10),
    fyearcredit DECIMAL(23, 10)
);
CREATE TABLE t_cas_balancelog (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    fbankacctid BIGINT,
    fcashacctid BIGINT,
    fcurrencyid BIGINT,
    famount DECIMAL(23, 10),
    fisdebit VARCHAR(1),
    fisdo VARCHAR(1) DEFAULT '0',
    fbalancetype VARCHAR(10),
    fbizdate TIMESTAMP,
    fcount INT
);

-- upgrade services
CREATE TABLE T_CAS_PaymentBill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fentrustamt DECIMAL(23,10));
CREATE TABLE T_CAS_PaymentBill_e (fid BIGINT PRIMARY KEY, fentrustorgid BIGINT, fisdiffcur VARCHAR(1));
CREATE TABLE T_CAS_PaymentBillEntry (FEntryID BIGINT PRIMARY KEY, fedpamt DECIMAL(23,10));
CREATE TABLE T_CAS_AgentPayBill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fdelegorgid BIGINT);
CREATE TABLE T_CAS_AgentPayBill_e (fid BIGINT, fentrustamt DECIMAL(23,10));
CREATE TABLE t_cas_payapplybill (fid BIGINT PRIMARY KEY);

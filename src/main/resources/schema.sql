-- area G
CREATE TABLE T_CAS_PaymentBill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fentrustamt DECIMAL(23,10));
CREATE TABLE T_CAS_PaymentBill_e (fid BIGINT PRIMARY KEY, fentrustorgid BIGINT, fisdiffcur VARCHAR(1));
CREATE TABLE T_CAS_PaymentBillEntry (FEntryID BIGINT PRIMARY KEY, fedpamt DECIMAL(23,10));
CREATE TABLE T_CAS_AgentPayBill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fdelegorgid BIGINT);
CREATE TABLE T_CAS_AgentPayBill_e (fid BIGINT, fentrustamt DECIMAL(23,10));
CREATE TABLE t_cas_payapplybill (fid BIGINT PRIMARY KEY);

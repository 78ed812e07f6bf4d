/*
 * Creates the balance report's DataSet builder with a fixed fourteen-column schema and turns one
 * account's amounts into a row list whose element order matches that schema. It can also build an
 * empty DataSet with no columns. Every builder here is created from the same algo key.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Builds the in-memory DataSets of the balance report. The report columns are, in this order:
 * fperiod, fperiodname, fstartdate, forgid, ftype, facctid, fcurrencyid, sumlevel, fbalance,
 * fdebitamount, fcreditamount, fyearbalance, fyeardebitamount, fyearcreditamount.
 */
public class BuildDataSet {

    /**
     * Key passed to Algo.create for every builder made in this class, so all DataSets built here
     * share it.
     */
    private static final String ALGOKEY = "cas_reportbalance";

    /**
     * 创建余额表数据的 builder
     */
    public DataSetBuilder createDsBuilder() {
        // Each Field's position fixes its column index. buildRowData adds values in the same
        // order, so adding or moving a field here needs the same change there.
        Field[] fields = {
                new Field("fperiod", DataType.LongType),
                new Field("fperiodname", DataType.StringType),
                new Field("fstartdate", DataType.DateType),
                new Field("forgid", DataType.LongType),
                new Field("ftype", DataType.StringType),
                new Field("facctid", DataType.LongType),
                new Field("fcurrencyid", DataType.LongType),
                new Field("sumlevel", DataType.IntegerType),
                new Field("fbalance", DataType.BigDecimalType),
                new Field("fdebitamount", DataType.BigDecimalType),
                new Field("fcreditamount", DataType.BigDecimalType),
                new Field("fyearbalance", DataType.BigDecimalType),
                new Field("fyeardebitamount", DataType.BigDecimalType),
                new Field("fyearcreditamount", DataType.BigDecimalType)
        };
        return Algo.create(ALGOKEY).createDataSetBuilder(new RowMeta(fields));
    }

    /**
     * One row of the builder, in its column order; sumlevel is 0 and a missing amount is 0.
     */
    public List<Object> buildRowData(Long orgId, String type, Long accountId, Long currencyId, Date startDate,
                                     BigDecimal monthStart, BigDecimal revenueAmount, BigDecimal payAmount,
                                     long periodId, String periodName, BigDecimal yearStart,
                                     BigDecimal yearRecAmount, BigDecimal yearPayAmount) {
        // Pre-sized to 14, the field count of createDsBuilder.
        List<Object> row = new ArrayList<>(14);
        row.add(periodId);
        row.add(periodName);
        row.add(startDate);
        row.add(orgId);
        row.add(type);
        row.add(accountId);
        row.add(currencyId);
        // The literal 0 boxes to an Integer, the type the sumlevel column declares.
        row.add(0);
        // A null amount becomes BigDecimal.ZERO, so every amount column holds a number; for
        // example, a null payAmount puts 0 in fcreditamount.
        row.add(amount(monthStart));
        row.add(amount(revenueAmount));
        row.add(amount(payAmount));
        row.add(amount(yearStart));
        row.add(amount(yearRecAmount));
        row.add(amount(yearPayAmount));
        return row;
    }

    /**
     * 创建没有列、没有行的数据实体
     */
    public DataSet createNewDs() {
        return Algo.create(ALGOKEY).createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * Null maps to ZERO; a non-null value is returned as is, keeping its own scale.
     */
    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

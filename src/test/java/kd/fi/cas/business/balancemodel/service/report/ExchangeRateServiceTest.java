/*
 * Tests how ExchangeRateService.getExchgRateDs picks one rate per currency when CNY is the report
 * currency and one exchange-rate table is used. setUp saves four currencies and a table with
 * expiry checking on. rate adds entries to that table. rates builds a one-column input data set,
 * calls the service and turns its output into a sorted map of currency name to rate, which each
 * test compares.
 */
package kd.fi.cas.business.balancemodel.service.report;

import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.day;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.id;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.num;
import static kd.fi.cas.business.balancemodel.service.report.ReportTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandIn;

class ExchangeRateServiceTest {

    /**
     * Recreated before every test, so entries saved by one test never reach another.
     */
    private DynamicObject cny, usd, eur, hkd, table;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        cny = save("bd_currency", "name", "CNY");
        usd = save("bd_currency", "name", "USD");
        eur = save("bd_currency", "name", "EUR");
        hkd = save("bd_currency", "name", "HKD");
        table = save("bd_exratetable", "name", "Daily", "enableexpirydate", true);
    }

    /**
     * Saves one enabled entry from "from" to "to" with a direct and an inverse value, valid from
     * the effect date to the expiry date.
     */
    private void rate(DynamicObject from, DynamicObject to, String direct, String indirect, String effect, String expiry) {
        save("bd_exrate_tree", "exctable", table, "orgcur", from, "cur", to, "excval", new BigDecimal(direct),
                "indirectexrate", new BigDecimal(indirect), "effectdate", day(effect), "expirydate", day(expiry), "enable", "1");
    }

    /** currency name to rate, for the currencies of rows in which the report currency is CNY. */
    private Map<String, String> rates(Date date, boolean isQing, DynamicObject... currencies) {
        // The input data set carries only fcurrencyid, which is the column the service reads back
        // from each output row.
        DataSetBuilder b = Algo.create("test").createDataSetBuilder(new RowMeta(new Field[]{new Field("fcurrencyid", DataType.LongType)}));
        for (DynamicObject c : currencies) {
            // Each currency is added twice. The result map is keyed by name, so duplicate output
            // rows collapse into one entry per currency.
            b.append(new Object[]{id(c)});
            b.append(new Object[]{id(c)});
        }
        Map<String, String> result = new TreeMap<>();
        DataSet ds = new ExchangeRateService().getExchgRateDs(b.build(), id(cny), id(table), date, isQing);
        for (Row r : ds) {
            long c = r.getLong("fcurrencyid");
            // Any id other than USD, EUR or HKD is labelled CNY.
            result.put(c == id(usd) ? "USD" : c == id(eur) ? "EUR" : c == id(hkd) ? "HKD" : "CNY", num(r.getBigDecimal("fexchgRate")));
        }
        return result;
    }

    @Test
    void oneRatePerCurrencyFromTheNewestDirectEntryElseTheInverseOne() {
        // On 2024-03-01 the 7.5 entry is not yet effective. The expected 7.2 is the newer of the
        // two effective USD entries, chosen over 7.0.
        rate(usd, cny, "7.0", "0.1429", "2024-01-01", "2024-12-31");
        rate(usd, cny, "7.2", "0.1389", "2024-02-01", "2024-12-31");
        rate(usd, cny, "7.5", "0.1333", "2024-04-01", "2024-12-31");
        // No EUR-to-CNY entry exists, so the expected EUR rate is 7.8, the inverse value of the
        // CNY-to-EUR entry. CNY against itself is expected to be 1.
        rate(cny, eur, "0.128", "7.8", "2024-01-01", "2024-12-31");
        Map<String, String> expected = new TreeMap<>();
        expected.put("CNY", "1");
        expected.put("USD", "7.2");
        expected.put("EUR", "7.8");
        assertEquals(expected, rates(day("2024-03-01"), false, usd, eur, cny));
    }

    @Test
    void anExpiredRateIsMissingWhenExpiryIsEnabled() {
        // The only HKD entry expired on January 31. With expiry enabled, the ordinary call throws
        // an error naming the table and the currency pair. The call with isQing true returns no
        // rate instead.
        rate(hkd, cny, "0.91", "1.1", "2024-01-01", "2024-01-31");
        KDBizException e = assertThrows(KDBizException.class, () -> rates(day("2024-03-01"), false, hkd));
        assertEquals("Daily不存在HKD兑CNY汇率。", e.getMessage());
        assertEquals(new TreeMap<>(), rates(day("2024-03-01"), true, hkd));
        // With expiry turned off and the table saved again, the expired entry counts, and its
        // direct value 0.91 is returned.
        table.set("enableexpirydate", false);
        SaveServiceHelper.save(new DynamicObject[]{table});
        assertEquals("{HKD=0.91}", rates(day("2024-03-01"), false, hkd).toString());
    }

    @Test
    void withoutAConversionDateTheNewestRateIsTakenWhenExpiryIsEnabled() {
        // With no conversion date, the expected 7.2 comes from the entry with the later effective
        // date.
        rate(usd, cny, "7.0", "0.1429", "2024-01-01", "2024-01-31");
        rate(usd, cny, "7.2", "0.1389", "2024-02-01", "2024-12-31");
        assertEquals("{USD=7.2}", rates(null, false, usd).toString());
    }
}

package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.basedata.BaseDataServiceHelper}.
 */
public class BaseDataServiceHelper {

    /**
     * The base data an org may use. There is no control strategy here: every row of the entity is
     * usable, so the filter is {@code id in (all ids)}; its value is that Set of Long ids.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", new QFilter[0])) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * The rate that converts an amount from one currency to another on a date, from the rate table
     * {@code bd_exrate}. A row (orgcur A, cur B, excval r) means 1 A = r B, or 1 B = r A when its
     * quotetype is set (indirect quote). The newest row of the rate table in force on the date is
     * taken, first for the pair as asked, else for the reverse pair.
     *
     * @return exchangeRate (BigDecimal) and quoteType (Boolean): the amount is divided by the rate
     *         when quoteType is true and multiplied by it otherwise. Same currency: rate 1. No rate:
     *         an empty map.
     */
    public static Map<String, Object> getExchangeRateMap(Long fromCurrencyId, Long toCurrencyId, Long exRateTableId,
            Date date) {
        Map<String, Object> result = new HashMap<>(4);
        if (fromCurrencyId != null && fromCurrencyId.equals(toCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject rate = findRate(fromCurrencyId, toCurrencyId, exRateTableId, date);
        if (rate != null) {
            result.put("exchangeRate", rate.getBigDecimal("excval"));
            result.put("quoteType", rate.getBoolean("quotetype"));
            return result;
        }
        rate = findRate(toCurrencyId, fromCurrencyId, exRateTableId, date);
        if (rate != null) {
            result.put("exchangeRate", rate.getBigDecimal("excval"));
            result.put("quoteType", !rate.getBoolean("quotetype"));
        }
        return result;
    }

    private static DynamicObject findRate(Long orgCurrencyId, Long currencyId, Long exRateTableId, Date date) {
        QFilter filter = new QFilter("orgcur", "=", orgCurrencyId == null ? 0L : orgCurrencyId);
        filter.and("cur", "=", currencyId == null ? 0L : currencyId);
        filter.and("effectdate", "<=", date == null ? new Date() : date);
        if (exRateTableId != null && exRateTableId != 0L) {
            filter.and("exratetable", "=", exRateTableId);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype",
                new QFilter[] {filter}, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}

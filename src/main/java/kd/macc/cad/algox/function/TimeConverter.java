/*
 * Converts time quantities and per-unit prices between the hour, minute and second units
 * identified by the ids below. When the source unit is not one of them, it applies a measure-unit
 * conversion factor read from bd_measureunitconv instead. Hours scale directly with the unit, so 2
 * hours become 120 minutes, while prices scale inversely, so 120 per hour becomes 2 per minute.
 * The ByConversionFactor variants call getConversionFactor first, run the matching time conversion
 * on the unit it returns, then apply its factor.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TimeConverter {
    /**
     * Fixed unit ids compared against the longs passed in; any other id is treated as a non-time
     * unit.
     */
    public static final long HOUR = 10L;
    public static final long MINUTE = 9L;
    public static final long SECOND = 8L;
    /**
     * Lets getConversionFactor tell these three ids from any other unit.
     */
    private static final Set<Long> TIME_UNIT_IDS_FOR_SYS = new HashSet<Long>(16) {
        {
            add(HOUR);
            add(MINUTE);
            add(SECOND);
        }
    };

    private static final BigDecimal N60 = BigDecimal.valueOf(60L);
    private static final BigDecimal N3600 = BigDecimal.valueOf(3600L);

    /**
     * 计价基数单位转换
     * 
     * @param fromUnit
     *            基单位id
     * @param toUnit
     *            目标单位id
     * @param qty
     *            计价基数
     */
    public static BigDecimal convertPrice(long fromUnit, long toUnit, BigDecimal qty) {
        // The same unit needs no conversion. Otherwise a time source with a non-time target throws
        // KDBizException, and a non-time source returns qty unchanged. Divisions keep 10 decimal
        // places with HALF_UP, and multiplications are exact.
        if (fromUnit == toUnit) {
            return qty;
        }
        // From hours the price per unit shrinks: 90 per hour is 1.5 per minute and 0.025 per
        // second.
        if (fromUnit == HOUR) {
            if (toUnit == MINUTE) {
                return qty.divide(N60, 10, RoundingMode.HALF_UP);
            } else if (toUnit == SECOND) {
                return qty.divide(N3600, 10, RoundingMode.HALF_UP);
            } else {
                throw new KDBizException("time unit error");
            }
        } else if (fromUnit == MINUTE) {
            if (toUnit == HOUR) {
                return qty.multiply(N60);
            } else if (toUnit == SECOND) {
                return qty.divide(N60, 10, RoundingMode.HALF_UP);
            } else {
                throw new KDBizException("time unit error");
            }
        } else if (fromUnit == SECOND) {
            if (toUnit == HOUR) {
                return qty.multiply(N3600);
            } else if (toUnit == MINUTE) {
                return qty.multiply(N60);
            } else {
                throw new KDBizException("time unit error");
            }
        }
        return qty;
    }

    /**
     * 工时转换
     *
     * @param fromUnit
     *            基单位id
     * @param toUnit
     *            目标单位id
     * @param qty
     *            工时值
     */
    public static BigDecimal convertHour(long fromUnit, long toUnit, BigDecimal qty) {
        // Works in the opposite direction to convertPrice with the same unit rules and rounding:
        // 1.5 hours is 90 minutes and 5400 seconds.
        if (fromUnit == toUnit) {
            return qty;
        }
        if (fromUnit == HOUR) {
            if (toUnit == MINUTE) {
                return qty.multiply(N60);
            } else if (toUnit == SECOND) {
                return qty.multiply(N3600);
            } else {
                throw new KDBizException("time unit error");
            }
        } else if (fromUnit == MINUTE) {
            if (toUnit == HOUR) {
                return qty.divide(N60, 10, RoundingMode.HALF_UP);
            } else if (toUnit == SECOND) {
                return qty.multiply(N60);
            } else {
                throw new KDBizException("time unit error");
            }
        } else if (fromUnit == SECOND) {
            if (toUnit == HOUR) {
                return qty.divide(N3600, 10, RoundingMode.HALF_UP);
            } else if (toUnit == MINUTE) {
                return qty.divide(N60, 10, RoundingMode.HALF_UP);
            } else {
                throw new KDBizException("time unit error");
            }
        }
        return qty;
    }

    /**
     * 根据计量单位 计价基数单位转换
     *
     * @param fromUnit
     *            基单位id
     * @param toUnit
     *            目标单位id
     * @param qty
     *            计价基数
     */
    public static BigDecimal convertPriceByConversionFactor(long fromUnit, long toUnit, BigDecimal qty) {
        // For a non-time fromUnit, the factor's from unit is toUnit, so convertPrice returns qty
        // as is and only the factor applies. The price is divided by the factor at scale 10, HALF_UP.
        ConversionFactor conversionFactor = getConversionFactor(fromUnit, toUnit);
        BigDecimal result = convertPrice(conversionFactor.getFromUnitId(), toUnit, qty);
        return result.divide(conversionFactor.getConversionFactor(), 10, RoundingMode.HALF_UP);
    }

    /**
     * 根据计量单位 工时转换
     *
     * @param fromUnit
     *            基单位id
     * @param toUnit
     *            目标单位id
     * @param qty
     *            工时值
     */
    public static BigDecimal convertHourByConversionFactor(long fromUnit, long toUnit, BigDecimal qty) {
        // Same pattern as the price variant, using the hour conversion; hours are multiplied by the factor.
        ConversionFactor conversionFactor = getConversionFactor(fromUnit, toUnit);
        BigDecimal result = convertHour(conversionFactor.getFromUnitId(), toUnit, qty);
        // The multiplication uses MathContext.UNLIMITED, so the factor's 10 decimal places carry
        // into the result without rounding.
        return result.multiply(conversionFactor.getConversionFactor(), MathContext.UNLIMITED);
    }

    /**
     * For a time unit it returns factor 1 with the source unit unchanged, so only the time
     * conversion applies. For any other unit it looks up the bd_measureunitconv record from
     * fromUnit to toUnit, and the returned from unit is toUnit itself.
     */
    public static ConversionFactor getConversionFactor(long fromUnit, long toUnit) {
        // 获取两个单位之间的转换关系
        ConversionFactor conversionFactorObj = new ConversionFactor();
        BigDecimal conversionFactor = BigDecimal.ONE;
        // 如果不是时间单位，那么查询自定义计量单位
        if (!TIME_UNIT_IDS_FOR_SYS.contains(fromUnit)) {
            QFilter srcMuIdFilter = new QFilter("srcmuid", "=", fromUnit);
            QFilter desMuIdFilter = new QFilter("desmuid", "=", toUnit);
            DynamicObject measureUnitObj = BusinessDataServiceHelper.loadSingle("bd_measureunitconv",
                "denominator, numerator, desmuid", new QFilter[] {srcMuIdFilter, desMuIdFilter});
            // If no record is found, the factor stays at 1 and the value passes through unchanged.
            if (measureUnitObj != null) {
                // 转换比例/转换系数
                BigDecimal denominator = measureUnitObj.getBigDecimal("denominator");
                BigDecimal numerator = measureUnitObj.getBigDecimal("numerator");
                // Numerator over denominator at scale 10, HALF_UP: numerator 3 and denominator 2
                // give 1.5, so convertHourByConversionFactor turns 4 into 6 and
                // convertPriceByConversionFactor turns 9 into 6.
                conversionFactor = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
            conversionFactorObj.setConversionFactor(conversionFactor);
            conversionFactorObj.setFromUnitId(toUnit);
        } else {
            conversionFactorObj.setConversionFactor(conversionFactor);
            conversionFactorObj.setFromUnitId(fromUnit);
        }
        return conversionFactorObj;
    }

    /**
     * Pairs the unit to convert from with the factor applied afterwards: hours are multiplied by it, prices divided.
     */
    private static class ConversionFactor {
        /**
         * Unit the time conversion starts from; getConversionFactor sets it to the target unit for
         * non-time sources so that step does nothing.
         */
        private long fromUnitId;
        // 转换比例/出发地计量单位等于多少目的地计量单位
        private BigDecimal conversionFactor;

        public long getFromUnitId() {
            return fromUnitId;
        }

        public void setFromUnitId(long fromUnitId) {
            this.fromUnitId = fromUnitId;
        }

        public BigDecimal getConversionFactor() {
            return conversionFactor;
        }

        public void setConversionFactor(BigDecimal conversionFactor) {
            this.conversionFactor = conversionFactor;
        }
    }

}

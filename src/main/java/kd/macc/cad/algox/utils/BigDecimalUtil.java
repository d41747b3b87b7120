package kd.macc.cad.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * A null amount counts as zero.
     */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

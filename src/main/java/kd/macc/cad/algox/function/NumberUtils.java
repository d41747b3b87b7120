/*
 * Division helper that, when the divisor is zero, logs (if a logger is given) and returns zero
 * instead of throwing.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.BizLogger;

public class NumberUtils {
	public static final int SCALE = 10;

	public static BigDecimal divide(BigDecimal m, BigDecimal d, BizLogger logger, String errMssage, int precision) {
		if (d.compareTo(BigDecimal.ZERO) == 0) {
			if (logger != null)
				logger.writeInfo(ResManager.loadKDString("计算除零错误", "NumberUtils_0", "macc-cad-algox", new Object[0]),
						errMssage);
			return BigDecimal.ZERO;
		}
		// Rounding mode 4 is ROUND_HALF_UP, e.g. 2 divided by 3 at precision 2 gives 0.67.
		return m.divide(d, precision, 4);
	}

}

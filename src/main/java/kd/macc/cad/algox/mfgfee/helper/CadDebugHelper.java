package kd.macc.cad.algox.mfgfee.helper;

import kd.macc.cad.algox.calc.helper.StdCalculateHelper;

/**
 * Debug switch of the allocations, kept as a background parameter (cad_bgparam) per allocation
 * bill entity.
 */
public class CadDebugHelper {

    private static final String DEBUG_KEY_PRE = "debug_";

    /**
     * Returns the value of the background parameter "debug_" + entity, for example
     * "debug_cad_basicalloc" = "costcenter=1001", which makes the allocation log the rows of cost
     * center 1001. Returns "" when the parameter is not set.
     */
    public static String getDebugKeyword(String entity) {
        Object value = StdCalculateHelper.getParamValue(DEBUG_KEY_PRE + entity);
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }
}

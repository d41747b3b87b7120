/*
 * Declares only a logger and no behaviour.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StdCalcMaterialFilterHelper {
    private static final Log logger = LogFactory.getLog(StdCalcMaterialFilterHelper.class);

}

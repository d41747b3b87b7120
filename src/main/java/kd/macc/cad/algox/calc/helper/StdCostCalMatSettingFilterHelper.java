/*
 * Declares one public string constant with the value sca.
 */
package kd.macc.cad.algox.calc.helper;

public class StdCostCalMatSettingFilterHelper {

    public static final String SCA_ID = "sca";

}

package kd.macc.cad.common.constants;

/**
 * 预置成本动因（cad_costdriver）的id. The preset driver rows (src/main/resources/preset/data.sql) carry these ids.
 */
public class CostDriverIdConstant {

    /**
     * 标准成本（标准成本核算）：值取自成本类型的物料成本信息
     */
    public static final Long STANDARD_COST_SCA = 1028146107680647172L;

    /**
     * 标准成本（实际成本核算）：值取自模拟成本类型的物料成本信息
     */
    public static final Long STANDARD_COST_ACA = 844090490004888588L;

    /**
     * 投料套数（标准成本核算）：值取自生产/委外领料套数 (the id MfgfeeAllocHelper and FormulaUtil key the driver by)
     */
    public static final Long MFT_STOCK_SCA = 1919774047680688128L;

    /**
     * 投料套数（实际成本核算）
     */
    public static final Long MFT_STOCK_ACA = 1919779931978696704L;
}

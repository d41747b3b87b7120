/*
 * Holds the entity key strings that the cost calculation code uses to name the platform entities
 * it loads or queries, such as cost types, materials, BOM settings, cost accounts and calculation
 * ranges. Each value is a lowercase entity key, and a caller that refers to one of these entities
 * depends on the exact string.
 */
package kd.macc.cad.algox;

/**
 * Contains only static string constants. The values must match the registered entity names
 * exactly, so changing one changes which entity every caller reads.
 */
public class CalcEntityConstant {

    /**
     * 核算框架专用实体，非单据
     * 成本类型 cad_costtype
     */
    public final static String ENTITY_COSTTYPE = "cad_costtype";
    /**
     * 成本要素表体
     */
    public final static String ENTITY_CAL_BD_COSTACCOUNT ="cal_bd_costaccount";
    /**
     * 物料生产信息 bd_materialmftinfo
     */
    public final static String ENTITY_BD_MATERIALMFTINFO = "bd_materialmftinfo";
    /**
     * 标准算法物料过滤方案 CAD_STDCALCMATFILTERSAVA
     */
    public final static String ENTITY_CAD_STDCALCMATFILTERSAVA = "cad_stdcalcmatfiltersava";
    /**
     * 物料 BD_MATERIAL
     */
    public final static String ENTITY_BD_MATERIAL = "bd_material";
    /**
     * 账簿类型 CAL_BD_ACCOUNTTYPE
     */
    public final static String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";
    /**
     * 核算范围 CAL_BD_CALRANGE
     */
    public final static String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";
    /**
     * 期初标准成本 SCA_STARTSTDCOST
     */
    public final static String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";
    /**
     * 单位换算 BD_MEASUREUNITCONV
     */
    public final static String ENTITY_BD_MEASURE_UNIT_CONV = "bd_measureunitconv";
    /**
     * 扩展过程记录 CAD_CALCMATEXPANDRECORD
     */
    public final static String ENTITY_CAD_CALCMATEXPANDRECORD = "cad_calcmatexpandrecord";
    /**
     * 工序汇总表 CAD_CALPROCESSROUTECOST
     */
    public final static String ENTITY_CAD_CALPROCESSROUTECOST = "cad_calprocessroutecost";
    /**
     * BOM重复组单据
     */
    public final static String ENTITY_CAD_BOMSETTING = "cad_bomsetting";

    /**
     * Has no description, but it is used as an entity key like the others.
     */
    public final static String ENTITY_CAL_BD_COSTTYPEORG = "cal_bd_costtypeorg";

    /**
     * 单据  成本中心分组  cad_costcentergroup
     */
    public final static String ENTITY_CAD_COSTCENTERGROUP = "cad_costcentergroup";
    /**
     * 单据 科目费用归集表   cad_subelementexpense
     */
    public final static String ENTITY_CAD_SUBELEMENTEXPENSE = "cad_subelementexpense";
    /**
     * 调整库存单、成本调整单公共字段，用于保存期初调整、调整金额
     */
    public final static String CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";

}

package kd.macc.cad.common.constants;

/**
 * 预置取价规则（cad_calcrule）的id. The preset rule rows (src/main/resources/preset/data.sql) carry these ids.
 */
public class PriceRuleConstants {

    /**
     * 委外价格：取核算成本类型的标准成本
     */
    public static final Long OUTPRI_STDCOST_ID = 1386800000000000001L;

    /**
     * 采购价格：取核算成本类型的标准成本
     */
    public static final Long PUR_STDCOST_ID = 1386800000000000002L;

    /**
     * 自制资源费率：取核算成本类型的标准费率
     */
    public static final Long SELFRES_STDCOST_ID = 1386800000000000003L;

    /**
     * 外协资源费率：取核算成本类型的标准费率
     */
    public static final Long OUTRES_STDCOST_ID = 1386800000000000004L;

    /**
     * 自制资源费率：取成本中心内分配单的实际费率 (the rule ResourceRateAutoService stamps on the rates it takes from them)
     */
    public static final Long SELFRES_RATE_ID = 1561474736930791424L;

    /**
     * 自制资源费率：取资源计划费率 (the rule ResourceRateAutoService and PlanResourceRatePublishService stamp on plan rates)
     */
    public static final Long SELFRES_PLANRESOURCERATE_ID = 1938502639356500992L;
}

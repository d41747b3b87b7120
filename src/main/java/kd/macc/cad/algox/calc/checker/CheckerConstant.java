package kd.macc.cad.algox.calc.checker;

/**
 * <B>描述 : 校验器静态类</B>
 */
public class CheckerConstant {
    /**
     * Resource app id passed to ResManager.loadKDString by the checkers in this package.
     */
    public static final String CAD_ALGOX = "macc-cad-algox";
    /**
     * Check mode values. With CHECK_UNSUCCESS, ByProductsStdCostChecker returns before
     * calculating.
     */
    public static final int CHECK_SUCCESS = 0;
    public static final int CHECK_FAIL = 1;
    public static final int CHECK_UNSUCCESS = 2;
    /**
     * <B>描述 : 校验点,成本类型对应成本更新入账单是否存在 id</B>
     */
    public static final Long SCA_COSTTYPEREFCOSTUPDATEBILL_ITME = 1386833242635636736L;
    /**
     * SCA_ and ACA_ constants come in pairs for the same check point. A checker picks one of them
     * by the context's app number.
     */
    public static final Long ACA_COSTTYPEREFCOSTUPDATEBILL_ITME = 1388562810966903808L;
    /**
     * <B>描述 : 校验点,直接排序周期不支持重叠 id</B>
     */
    public static final Long SCA_DIRECTRANKCODECYCLE_ITME = 1386835755074065408L;
    public static final Long ACA_DIRECTRANKCODECYCLE_ITME = 1388563455975361536L;
    /**
     * <B>描述 : 校验点,立案成批执行情况 id</B>
     */
    public static final Long SCA_RECORDCASE_ITME = 1528337412743451648L;
    public static final Long ACA_RECORDCASE_ITME = 1528343866510627840L;
    /**
     * <B>描述 : 校验点,物料清单设置 id</B>
     */
    public static final Long BOMSETTING_ITME = 783168745253309440L;
    
    /**
     * <B>描述 : 校验点,联副产品启用时间 id</B>
     */
    public static final Long BYPRODUCTSEFFECDATE_ITME = 783178425883046912L;
    
    /**
     * <B>描述 : 校验点,联副产品标准成本完整性、有效性 id</B>
     */
    public static final Long ACA_BYPRODUCTSSTDCOSTINVALI_ITME = 1388565716503890944L;
    /**
     * ByProductsStdCostChecker uses this id only when the app number is "sca", and the ACA id
     * otherwise.
     */
    public static final Long SCA_BYPRODUCTSSTDCOSTINVALI_ITME = 1386838698259124224L;
    
    /**
     * <B>描述 : 校验点,联副产品被多物料选中 id</B>
     */
    public static final Long BYPRODUCTSREFMULTMAT_ITME = 783180052627131392L;
    
    /**
     * <B>描述 : 校验点,联副产品级别和主线物料级别相同 id</B>
     */
    public static final Long BYPRODUCTSVALIDATOR_ITME = 783177375109286912L;
    
    /**
     * <B>描述 : 校验点,核算成本类型可设置的物料 id</B>
     */
    public static final Long COSTTYPEEFFECTIVEMAT_ITME = 783166263659793408L;
    
    /**
     * <B>描述 : 校验点,委外工序价格设置 id</B>
     */
    public static final Long OUTPROCESSESPRICESETTING_ITME = 783173226237932544L;
    
    /**
     * <B>描述 : 校验点,委外价格设置 id</B>
     */
    public static final Long OUTSOURCEPRICESETTING_ITME = 783172620731485184L;
    
    /**
     * <B>描述 : 校验点, 采购标准价价目表设置 id</B>
     */
    public static final Long PURPRICESSETTING_ITME = 1386837260686595072L;
    
    /**
     * <B>描述 : 校验点,资源费率设置 id</B>
     */
    public static final Long RESOURCERATESETTING_ITME = 783171495684879360L;
    
    /**
     * <B>描述 : 校验点,有效工艺路线 id</B>
     */
    public static final Long ROUTERSETTING_ITME = 783169800607249408L;
    
    /**
     * <B>描述 : 校验点,标准工时设置 id</B>
     */
    public static final Long STDWORKHOURSETTING_ITME = 783174458147015680L;
}

/*
 * Holds fixed numeric ids used as lookup values, mostly in pairs where a _SCA and an _ACA constant
 * share the meaning given in the Javadoc, plus one string copy of an id. The class has only static
 * fields and no methods. The values are boxed Long objects, so compare them with equals or by
 * unboxing; == between two Long objects outside the small cached range compares references, not
 * values.
 */
package kd.macc.cad.algox.constants;

/**
 * Nothing stops instantiation or subclassing, but no member needs an instance; refer to the fields
 * through the class name.
 */
public class CommonConstant {

    /**
     * 重工入库
     */
    public static final Long ISREWORK_FINISH_VALUE_ACA = 844090490004888582L;
    /**
     * Shares the Javadoc above with ISREWORK_FINISH_VALUE_ACA and is the _SCA member of that pair.
     */
    public static final Long ISREWORK_FINISH_VALUE_SCA = 1620330732428060672L;

    /**
     * 辅助生产完工（标准）
     */
    public static final Long FINISH_INPUT_SCA = 844089614712364032L;

    /**
     * 辅助生产完工（实际）
     */
    public static final Long FINISH_INPUT_ACA = 844089614712364043L;

    /**
     * 辅助生产作业外完工（标准）
     */
    public static final Long OUT_FINISH_INPUT_SCA = 844089614712364033L;

    /**
     * 辅助生产作业外完工（实际）
     */
    public static final Long OUT_FINISH_INPUT_ACA = 844089614712364044L;

    /**
     * 辅助生产完工（实际）
     */
    public static final Long ASSIST_FINISH_INPUT = 844090490004888583L;
    /**
     * 辅助生产返工完工（实际）
     */
    public static final Long RE_ASSIST_FINISH_INPUT = 844090490004888585L;
    /**
     * 辅助生产作业外完工（实际）
     */
    public static final Long OUT_ASSIST_FINISH_INPUT = 844090490004888584L;

    /**
     * 标准计划产量
     * 844089929922698240
     */
    public static final Long PLAN_OUTPUT_SCA = 844089929922698240L;

    /**
     * 实际计划产量
     * 844089929922698251
     */
    public static final Long PLAN_OUTPUT_ACA = 844089929922698251L;

    /**
     * 标准在产品成本期初
     * 844090213742861312
     */
    public static final Long ON_PRODUCT_SCA = 844090213742861312L;

    /**
     * 实际在产品成本期初
     * 844090213742861323
     */
    public static final Long ON_PRODUCT_ACA = 844090213742861323L;

    /**
     * 标准在产品成本的进度便于计算其有效产量为机器手工费用
     */
    public static final Long MACHINE_HOUR_SCA = 1028144987130497024L;

    /**
     * 实际在产品成本的进度便于计算其有效产量为机器手工费用
     * 844090490004888577
     */
    public static final Long MACHINE_HOUR_ACA = 844090490004888577L;
    /**
     * 标准在产品成本的进度便于计算其有效产量为直接人工费用
     */
    public static final Long HUMAN_HOUR_SCA = 1028146107680647168L;

    /**
     * 实际在产品成本的进度便于计算其有效产量为直接人工费用
     * 844090490004888578
     */
    public static final Long HUMAN_HOUR_ACA = 844090490004888578L;
    /**
     * 标准委外在产品成本的进度便于计算其有效产量为直接人工费用
     * 1028146107680647169
     */
    public static final Long OUT_HUMAN_HOUR_SCA = 1028146107680647169L;

    /**
     * 实际委外在产品成本的进度便于计算其有效产量为直接人工费用
     * 844090490004888579
     */
    public static final Long OUT_HUMAN_HOUR_ACA = 844090490004888579L;
    /**
     * 标准委外在产品成本的进度便于计算其有效产量为实际工时
     * 1028146107680647170
     */
    public static final Long ACTUAL_HOUR_SCA = 1028146107680647170L;

    /**
     * 实际委外在产品成本的进度便于计算其有效产量为实际工时
     * 844090490004888580
     */
    public static final Long ACTUAL_HOUR_ACA = 844090490004888580L;
    /**
     * 标准委外在产品成本的进度便于计算其有效产量为实际工时
     * 1028146107680647171
     */
    public static final Long OUT_ACTUAL_HOUR_SCA = 1028146107680647171L;

    /**
     * 实际委外在产品成本的进度便于计算其有效产量为实际工时
     * 844090490004888581
     */
    public static final Long OUT_ACTUAL_HOUR_ACA = 844090490004888581L;

    /**
     * 完工数量可以进生产字段
     */
    public static final Long END_IN_PRODUCE = 844090490004888586L;

    /**
     * 商品数量可以进生产字段的等同字段
     */
    public static final Long EQUIVALENT = 844090490004888587L;

    /**
     * Has the same digits as ISREWORK_FINISH_VALUE_ACA, written as a String for comparison with
     * ids held as text; changing either constant means changing the other, and it does not match
     * ISREWORK_FINISH_VALUE_SCA.
     */
    public static final String ISREWORK_FINISH_NUMBER = "844090490004888582";
}

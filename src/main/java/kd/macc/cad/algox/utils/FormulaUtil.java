/*
 * Turns cost-driver formulas into postfix token lists and evaluates them against allocation
 * standard data, either by cost center or by cost object. analyticFormula converts an infix
 * formula of driver ids and + - * / ( ) into postfix order. doCalculateOnCostCenter and
 * doCalculateOnCostObject read each operand's standard values through MfgfeeAllocHelper and merge
 * them into one DataSet. They pass that DataSet, with the postfix list in a parameter map, to an
 * AlgoX job that groups the rows and runs a calculate function on each group. getCompleteFormula
 * expands nested complex drivers into one flat formula before parsing.
 */
package kd.macc.cad.algox.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.function.CostCenterCalculateFunction;
import kd.macc.cad.algox.function.CostObjectCalculateFunction;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class FormulaUtil {

    private static final Log logger = LogFactory.getLog(FormulaUtil.class);
    /**
     * Single-character operator set. Membership is tested with indexOf, so multi-character operand
     * tokens such as driver ids never match, while a lone '(' or ')' does.
     */
    private static final String OPERATOR = "+-*/()";
    /**
     * Precedence levels, lowest first. The index of the group that holds an operator is its rank,
     * so '+' and '-' rank 0, '*' and '/' rank 1, and brackets rank 2.
     */
    private final static String[] PRIORITY = {"+-", "*/", "()"};
    /**
     * Values of the allocclass field on cad_costdriver. They decide how a custom driver's standard
     * is gathered on the cost-object path.
     */
    private final static String COSTCENTER = "COSTCENTER";
    private final static String COSTOBJECT = "COSTOBJECT";
    private final static String MATERIAL = "MATERIAL";
    private final static String MATERIALGROUP = "MATERIALGROUP";
    /**
     * Entity keys for cost driver headers and for custom driver standard records.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";
    /**
     * Orders two operators by PRIORITY rank and returns rank(first) minus rank(second). For
     * example, compare("*", "+") gives 1 - 0 = 1 and compare("+", "-") gives 0. A string found in
     * no group keeps rank 0.
     */
    private static Comparator<String> comp = (first, second) -> {
        int fIndex = 0;
        int sIndex = 0;
        for (int i = 0; i < PRIORITY.length; i++) {
            if (PRIORITY[i].indexOf(first) >= 0) {
                fIndex = i;
            }
            if (PRIORITY[i].indexOf(second) >= 0) {
                sIndex = i;
            }
        }
        return fIndex - sIndex;
    };

    /**
     * 将计算的表达式的字符串转换为数组，包括操作符和操作数
     *
     * @param formula
     */
    public static List<String> analyticFormula(String formula) {
        // Empty or null input yields null rather than an empty list, so callers must null-check
        // the result.
        if (StringUtils.isEmpty(formula)) {
            return null;
        }
        // All whitespace is removed first, so "101 + 202" and "101+202" produce the same tokens.
        formula = formula.replaceAll("\\s*", "");
        // Shunting-yard conversion: operands go straight to suffixList, and operators wait on
        // opStack until a closing bracket or an operator of lower or equal rank releases them.
        // Worked example: "1001+1002*(1003-1004)" yields [1001, 1002, 1003, 1004, -, *, +].
        List<String> suffixList = new ArrayList<>(10);
        Stack<String> opStack = new Stack<>();
        // Collects consecutive non-operator characters. Each such run becomes one operand token,
        // whether or not it is made of digits.
        StringBuilder buf = new StringBuilder();

        for (char c : formula.toCharArray()) {
            if (OPERATOR.indexOf(c) >= 0) {
                // An operator ends the current operand, so the operand is flushed before the
                // operator is handled.
                if (buf.length() > 0) {
                    suffixList.add(buf.toString());
                    buf.delete(0, buf.length());
                }
                if (c == '(') {
                    opStack.push(String.valueOf(c));
                } else if (c == ')') {
                    // Starts empty so that a ')' met with an empty stack also fails the check
                    // below.
                    String last = "";
                    // Pops until the matching '(' is found. The '(' itself is discarded and never
                    // emitted.
                    while (opStack.size() > 0) {
                        last = opStack.pop();
                        if (last.equals("(")) {
                            break;
                        } else {
                            suffixList.add(last);
                        }
                    }
                    // A ')' with no matching '(' makes the whole formula invalid, and null is
                    // returned after logging.
                    if (!"(".equals(last)) {
                        logger.error("illegal express. exp is :{}", formula);
                        return null;
                    }
                } else {
                    String currentOp = String.valueOf(c);
                    // 弹出所有优先级不低于当前操作符的操作符
                    while (opStack.size() > 0 && !opStack.peek().equals("(")
                            && comp.compare(currentOp, opStack.peek()) <= 0) {
                        suffixList.add(opStack.pop());
                    }
                    opStack.push(currentOp);
                }
            } else {
                buf.append(c);
            }
        }
        // Flushes the last operand, since no following operator triggers it.
        if (buf.length() > 0) {
            suffixList.add(buf.toString());
        }
        // Any bracket still on the stack here is an unclosed '(' and invalidates the formula.
        // Remaining operators are appended in pop order, top of stack first.
        while (opStack.size() > 0) {
            String last = opStack.pop();
            if ("()".indexOf(last) >= 0) {
                logger.error("illegal express. exp is :{}", formula);
                return null;
            }
            suffixList.add(last);
        }
        return suffixList;
    }

    /**
     * 复合成本动因  成本中心维度公式计算
     *
     * @param postfixExp  后缀表达式
     * @param orgId   核算组织Id
     * @param costAccountId   成本账户Id
     * @param periodId  期间Id
     * @param appId 应用ID
     * @param enableMulFactory  是否多工厂
     */
    public static DataSet doCalculateOnCostCenter(List<String> postfixExp,
                                                  Long orgId, Long costAccountId, Long periodId,
                                                  String appId, boolean enableMulFactory, boolean planData, Long planschemeId) {
        // 遍历表达式获取所有成本动因ID
        List<Long> costDriverIds = new ArrayList<>();
        // Only operand tokens made entirely of digits are treated as driver ids. An id written
        // twice in the formula is collected twice.
        for (String exp : postfixExp) {
            if (OPERATOR.indexOf(exp) < 0 && isInteger(exp)) {
                costDriverIds.add(Long.valueOf(exp));
            }
        }

        // Fetches custom-driver standard values for all ids at once. The sum that follows drops
        // the per-document columns (id, billno, billtypenum) and merges rows that share driver,
        // org, manufacturing org, cost center and beneficiary cost center.
        DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId, planData, planschemeId);
        //根据维度合并计算
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value"
                + " group by costdriver,org,manuorg,costcenter,benefcostcenter");
        // Without custom-driver rows nothing is calculated and null is returned. The emptiness
        // test reads a copy, so the original DataSet can still be read afterwards.
        if (diyCostDriverDs == null || diyCostDriverDs.copy().isEmpty()) {
            return null;
        }
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Non-custom standard values for the same ids, reduced to the same five dimensions.
        DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId, costAccountId, planData, planschemeId);
        notDiyDs = notDiyDs
                .executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value"
                        + " group by costdriver,org,manuorg,costcenter,benefcostcenter");

        DataSet totalDs;
        // With no non-custom rows, the custom rows are the whole input. Otherwise costcenter is
        // dropped from the non-custom side, so those rows take the cost center of the custom rows
        // they match; rows left without a cost center are then removed.
        if (notDiyDs == null || notDiyDs.copy().isEmpty()) {
            totalDs = diyCostDriverDs;
        } else {
            notDiyDs = notDiyDs.select("costdriver,org,manuorg,benefcostcenter,value");
            totalDs = getTotalDsOnCostCenter(diyCostDriverDs, notDiyDs, enableMulFactory);
            totalDs = totalDs.filter("costcenter is not null and costcenter != 0");
        }

        // Creates one AlgoX session per call. Rows are grouped by costcenter and each group is
        // reduced by CostCenterCalculateFunction, which gets the postfix list and the
        // multi-factory flag through paramMap.
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostCenter");

        Input processingAllocInput = new DataSetInput(totalDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("exp", postfixExp);
        paramMap.put("enableMulFactory", enableMulFactory);

        // The function is built with totalDs's row meta, so it reads the six columns produced
        // above.
        CostCenterCalculateFunction function = new CostCenterCalculateFunction(totalDs.getRowMeta(), paramMap);

        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"costcenter"}).reduceGroup(function);

        // The output keeps the input row layout, so the result has the same columns as totalDs.
        DataSetOutput dataSetOutput = new DataSetOutput(totalDs.getRowMeta());
        String resultId = dataSetOutput.getId();

        mainDataSet.output(dataSetOutput);

        // Blocks for up to 60 minutes while the job runs. Commit or running timeouts pass to the
        // caller unchanged.
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        // Reads the job result back by the output id registered above.
        return session.readDataSet(resultId);
    }

    /**
     * Combines custom and non-custom rows so that keys from either side survive. Each set is
     * left-joined to the other, and the two results are unioned and deduplicated. With multiple
     * factories the match is on manuorg and benefcostcenter; otherwise it is on benefcostcenter
     * alone and manuorg is set to 0. The final sum merges rows with identical dimensions: rows of
     * 2 and 3 for the same driver and cost centers become one row of 5.
     */
    private static DataSet getTotalDsOnCostCenter(DataSet diyCostDriverDs, DataSet notDiyDs, boolean enableMulFactory) {
        DataSet totalDs;
        if (enableMulFactory) {
            // costcenter exists only on the custom side. So in rightDs, a non-custom row with no
            // matching custom row gets a null cost center.
            DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("manuorg", "manuorg").on("benefcostcenter", "benefcostcenter")
                    .select(new String[] { "costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value" }).finish();
            DataSet rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("manuorg", "manuorg").on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value"}).finish();

            totalDs = leftDs.union(rightDs).distinct();
        } else {
            DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("benefcostcenter", "benefcostcenter")
                    .select(new String[] { "costdriver", "org", "costcenter", "benefcostcenter", "value" }).finish();
            DataSet rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("benefcostcenter", "benefcostcenter")
                    .select(new String[] {"costdriver", "org", "costcenter", "benefcostcenter", "value"}).finish();

            totalDs = leftDs.union(rightDs).distinct();
            // manuorg was not selected in this branch, so a constant 0 column restores the common
            // six-column layout.
            totalDs = totalDs.select(
                    new String[] {"costdriver", "org", "0 as manuorg", "costcenter", "benefcostcenter", "value"});
        }
        totalDs = totalDs.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value"
                + " group by costdriver,org,manuorg,costcenter,benefcostcenter");
        return totalDs;
    }

    /**
     * Loads custom-driver standard values for the given ids through MfgfeeAllocHelper, passing on
     * the plan-data flag and plan scheme; the set removes duplicate ids. Values are summed per
     * document and dimension. Columns come back in a fixed order: costdriver, id, billno, org,
     * manuorg, costcenter, benefcostcenter, value, billtypenum.
     */
    public static DataSet getDiyDsOnCostCenter(List<Long> costDriverId, Long orgId, Long costAccountId, Long periodId,String appId,boolean planData, Long planschemeId) {
        QFilter baseFilter = new QFilter("billstatus", QCP.equals, "C");
        baseFilter.and("appnum", QCP.equals, appId);

        // 自定义的成本动因
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        DataSet diyCostDriverDs = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appId,
                new HashSet<>(costDriverId), planData, planschemeId);
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value"
                + " group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");


        return diyCostDriverDs
                .select(
                        new String[] { "costdriver", "id", "billno", "org", "manuorg", "costcenter", "benefcostcenter", "value", "billtypenum" });
    }

    /**
     * 按成本对象维度计算单个成本动因的标准
     *
     * @param costdriverId
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param enableMulFactory
     */
    public static DataSet getCostdriverStdValOnCostObject(Long costdriverId, Long orgId, Long costAccountId,
                                                          Long periodId, String appId, boolean enableMulFactory) {
        // Returns the cost-object standard rows of one driver. The id is compared, as its decimal
        // string, against fixed system driver ids that differ between the sca and aca apps. Each
        // system driver is read by its own helper query, and any other id falls back to the
        // custom-driver path. For an app other than sca or aca no branch runs and null is
        // returned.
        String number = String.valueOf(costdriverId);
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        DataSet diyCostDriverDs = null;
        // 基础数据过滤条件：成本核算组织
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter accountFilter = new QFilter("accountorg", QCP.equals, orgId);

        QFilter dateFilter = getDatefilter(periodId);
        // 基础数据过滤条件：单据状态=C
        QFilter baseFilter = new QFilter("billstatus", QCP.equals, "C");

        baseFilter.and("appnum", QCP.equals, appId);
        // 基础数据过滤条件：期间
        QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
        // Set to false on the custom path. Custom rows already carry benefcostcenter and must not
        // be projected again below.
        boolean isSys = true;
        // Accumulator and material list handed to getDiyCostDriverOnCostObject. Both start empty
        // here, so a material-class driver, which only adds its id to the list, yields null.
        DataSet totalDriverDs = null;
        List<Long> materials = new ArrayList<>();
        if ("sca".equals(appId)) {
            switch (number) {
                // 完成报工入库数量
                case "844089614712364032":
                    diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,appId);
                    break;
                // 返工入库数量
                case "1620330732428060672":
                    diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 外协报工入库数量
                case "844089614712364033":
                    diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,appId);
                    break;
                // 计划产出数量
                case "844089929922698240":
                    diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter,appId);
                    break;
                // 生产库存
                case "1919774047680688128":
                    diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 在产品数量
                case "844090213742861312":
                    diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter,appId);
                    break;
                // 单批机时
                case "1028144987130497024":
                    // Hour-based drivers first read all human and machine hour data. A second
                    // helper call then extracts the one measure the driver needs.
                    DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                    break;
                // 单批工时
                case "1028146107680647168":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour,appId);
                    break;
                //外协单批工时
                case "1028146107680647169":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 单批实发工时
                case "1028146107680647170":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 单批外协实发工时
                case "1028146107680647171":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour,appId);
                    break;
                default:
                    isSys = false;
                    // Custom drivers are resolved by allocation class using actual data only
                    // (planData false, scheme 0).
                    diyCostDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                            totalDriverDs, materials, enableMulFactory, false, 0l);
                    break;
            }
        } else if ("aca".equals(appId)) {
            switch (number) {
                // 完成报工入库
                case "844089614712364043":
                    diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 外协完成报工入库
                case "844089614712364044":
                    diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 计划产出数量
                case "844089929922698251":
                    diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                    break;
                // 生产库存
                case "1919779931978696704":
                    diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 在产品数量
                case "844090213742861323":
                    diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                    break;
                // 单批机时
                case "844090490004888577":
                    // 得到基础时数数据并以成本对象为维度的计算后的标准
                    DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                    break;
                // 单批工时
                case "844090490004888578":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 外协单批工时
                case "844090490004888579":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 单批实发工时
                case "844090490004888580":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 外协单批实发工时
                case "844090490004888581":
                    humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                    diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour,appId);
                    break;
                // 返工入库数量
                case CommonConstant.ISREWORK_FINISH_NUMBER:
                    diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 辅产品完工入库
                case "844090490004888583":
                    diyCostDriverDs = mfgfeeAllocHelper.getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                // 委外辅产品完工入库
                case "844090490004888584":
                    diyCostDriverDs = mfgfeeAllocHelper.getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                //返工辅产品完工入库
                case "844090490004888585":
                    diyCostDriverDs = mfgfeeAllocHelper.getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                    break;
                //期末在制品数量
                case "844090490004888586":
                    diyCostDriverDs = mfgfeeAllocHelper.getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
                    break;
                //完工约当产量
                case "844090490004888587":
                    diyCostDriverDs = mfgfeeAllocHelper.getEquivalentOnCostObject(orgId, costAccountId, periodId);
                    break;
                default:
                    isSys = false;
                    diyCostDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId, totalDriverDs, materials, enableMulFactory, false , 0l);
                    break;
            }
        }
        // System results gain benefcostcenter, copied from costcenter. This gives them the same
        // column layout as the custom path's output.
        if (diyCostDriverDs != null && isSys) {
            diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter," + "costcenter as benefcostcenter,costobject,material,value,"
                    + "billtypenum");
        }
        return diyCostDriverDs;
    }


    /**
     * 方法描述：按成本对象维度计算成本中心复合动因标准。
     * @param complexDriverId
     * @param postfixExp  后缀表达式
     * @param orgId   核算组织Id
     * @param costAccountId   成本账户Id
     * @param periodId  期间Id
     * @param appId   应用ID
     * @param enableMulFactory  是否多工厂
     */
    public static DataSet doCalculateOnCostObject(Long complexDriverId ,List<String> postfixExp, Long orgId,
                                                  Long costAccountId, Long periodId, String appId,
                                                  boolean enableMulFactory, boolean planData, Long planschemeId) {
        // Builds the cost-object standard set for every driver in a complex formula and runs
        // CostObjectCalculateFunction over it. Each operand is routed as in
        // getCostdriverStdValOnCostObject: system ids per app go to helper queries, and other ids
        // go to buildMaterialGroupDs and getDiyCostDriverOnCostObject. All rows are unioned into
        // totalDriverDs, which stays null until the first driver contributes.
        DataSet totalDriverDs = null;
        // Collects ids of material-class drivers. getDiyCostDriverOnCostObject fills it, and it is
        // passed on to the calculate function.
        List<Long> materials = new ArrayList<>();
        // 基础数据过滤条件：成本核算组织
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter accountFilter = new QFilter("accountorg", QCP.equals, orgId);

        QFilter dateFilter = getDatefilter(periodId);
        // 基础数据过滤条件：单据状态=C
        QFilter baseFilter = new QFilter("billstatus", QCP.equals, "C");
        baseFilter.and("appnum", QCP.equals, appId);
        DataSet diyCostDriverDs = null;

        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // 基础数据过滤条件：期间
        QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);

        // Union of material-to-group mappings across all material-group drivers. Null when the
        // formula has no such driver.
        DataSet classifiedMaterialDataSet = null;

        // Ids, as strings, of material-group drivers. buildMaterialGroupDs also writes a per-id
        // ismatgroupcal flag into paramMap.
        List<String> materialGroups = new ArrayList<>();
        Map<String, Object> paramMap = new HashMap<>(16);
        // Only when the formula contains the standard-cost driver id, the complex driver's cost
        // type is looked up. It is passed on as simulCostTypeId, or 0 when the driver is not found
        // in the cache.
        if (postfixExp.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
            DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache(complexDriverId, ENTITY_CAD_COSTDRIVER, "costtype");
            paramMap.put("simulCostTypeId", costDriver == null ? 0L : costDriver.getLong("costtype.id"));
        }

        for (String number : postfixExp) {
            // Operators and non-numeric tokens are skipped. Each numeric token is handled once per
            // occurrence, so a driver used twice adds its rows twice; the later distinct() removes
            // rows that are exact duplicates.
            if (OPERATOR.indexOf(number) < 0 && isInteger(number)) {
                // Reset for each token. Only a system branch leaves it true, and only then is
                // diyCostDriverDs added to the total.
                boolean isSys = true;
                if ("sca".equals(appId)) {
                    switch (number) {
                        // 完成报工入库数量
                        case "844089614712364032":
                            diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 返工入库数量
                        case "1620330732428060672":
                            diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,
                                    appId);
                            break;
                        // 外协报工入库数量
                        case "844089614712364033":
                            diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter,
                                    appId);
                            break;
                        // 计划产出数量
                        case "844089929922698240":
                            diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                            break;
                        // 生产库存
                        case "1919774047680688128":
                            diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 在产品数量
                        case "844090213742861312":
                            diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                            break;
                        // 单批机时
                        case "1028144987130497024":
                            // 得到基础时数数据并以成本对象为维度的计算后的标准
                            DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 机时分摊成本中心机时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                            break;
                        // 单批工时
                        case "1028146107680647168":
                            // 得到基础时数数据并以成本对象为维度的计算后的标准
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        //外协单批工时
                        case "1028146107680647169":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 单批实发工时
                        case "1028146107680647170":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心实发工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 单批外协实发工时
                        case "1028146107680647171":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心实发工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        default:
                            isSys = false;
                            // Custom sca drivers pass the plan-data flag and scheme through. The
                            // aca and fallback branches below always use actual data.
                            classifiedMaterialDataSet = buildMaterialGroupDs(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                                    classifiedMaterialDataSet, materialGroups, paramMap);
                            totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                                    totalDriverDs, materials, enableMulFactory, planData, planschemeId);
                            break;
                    }
                } else if ("aca".equals(appId)) {
                    switch (number) {
                        // 完成报工入库
                        case "844089614712364043":
                            diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 外协完成报工入库
                        case "844089614712364044":
                            diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 计划产出数量
                        case "844089929922698251":
                            diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                            break;
                        // 生产库存
                        case "1919779931978696704":
                            diyCostDriverDs = mfgfeeAllocHelper.getMftStockOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 在产品数量
                        case "844090213742861323":
                            diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter, baseFilter, appId);
                            break;
                        // 单批机时
                        case "844090490004888577":
                            // 得到基础时数数据并以成本对象为维度的计算后的标准
                            DataSet humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 机时分摊成本中心机时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                            break;
                        // 单批工时
                        case "844090490004888578":
                            // 得到基础时数数据并以成本对象为维度的计算后的标准
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 外协单批工时
                        case "844090490004888579":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs = mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 单批实发工时
                        case "844090490004888580":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心实发工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 外协单批实发工时
                        case "844090490004888581":
                            humanAndMachineHour = mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            // 工时分摊成本中心实发工时数 计算到成本对象上
                            diyCostDriverDs = mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour,appId);
                            break;
                        // 返工入库数量
                        case CommonConstant.ISREWORK_FINISH_NUMBER:
                            diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        // 辅产品完工入库
                        case "844090490004888583":
                            diyCostDriverDs = mfgfeeAllocHelper.getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        //委外辅产品完工入库
                        case "844090490004888584":
                            diyCostDriverDs = mfgfeeAllocHelper.getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        //返工辅产品完工入库
                        case "844090490004888585":
                            diyCostDriverDs = mfgfeeAllocHelper.getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId);
                            break;
                        //期末在制品数量
                        case "844090490004888586":
                            diyCostDriverDs = mfgfeeAllocHelper.getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
                            break;
                        //完工约当产量
                        case "844090490004888587":
                            diyCostDriverDs = mfgfeeAllocHelper.getEquivalentOnCostObject(orgId, costAccountId, periodId);
                            break;
                        default:
                            isSys = false;
                            classifiedMaterialDataSet = buildMaterialGroupDs(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                                    classifiedMaterialDataSet, materialGroups, paramMap);
                            totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                                    totalDriverDs, materials, enableMulFactory, false, 0L);
                            break;
                    }
                } else {
                    // Apps other than sca and aca have no system drivers, so every numeric token
                    // takes the custom path.
                    isSys = false;
                    classifiedMaterialDataSet = buildMaterialGroupDs(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                            classifiedMaterialDataSet, materialGroups, paramMap);
                    totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId, appId,
                            totalDriverDs, materials, enableMulFactory, false, 0L);
                }

                // diyCostDriverDs keeps the last system result across iterations. The isSys check
                // stops a later custom token from adding it again.
                if (diyCostDriverDs != null && isSys) {
                    diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter," + "costcenter as benefcostcenter,costobject,material,value,"
                            + "billtypenum");
                    totalDriverDs = union(totalDriverDs, diyCostDriverDs);
                }

            }
        }

        // No standard rows for any driver means no calculation, and null is returned.
        if (totalDriverDs == null || totalDriverDs.isEmpty()) {
            return null;
        }

        // paramMap carries what the calculate function needs: the postfix expression, the driver
        // id lists, the scope ids and the multi-factory flag. simulCostTypeId and the per-group
        // flags may already be present.
        paramMap.put("exp", postfixExp);
        paramMap.put("materialGroup", materialGroups);
        paramMap.put("material", materials);
        paramMap.put("orgId", orgId);
        paramMap.put("costAccountId", costAccountId);
        paramMap.put("periodId", periodId);
        paramMap.put("appId", appId);
        paramMap.put("enableMulFactory", enableMulFactory);
        // 按成本对象返回复合动因/普通动因分配。
        QFilter reportQFilter = new QFilter("org", QCP.equals, orgId);
        reportQFilter.and("costaccount", QCP.equals, costAccountId);
        reportQFilter.and("period", QCP.equals, periodId);
        reportQFilter.and("costdriver", QCP.equals, complexDriverId);
        reportQFilter.and("iscalcdata", QCP.equals, Boolean.TRUE);
        reportQFilter.and("appnum", QCP.equals, appId);
        DynamicObject allocCalcReportDy = BusinessDataServiceHelper.loadSingleFromCache(
                "cad_alloccalcreport", reportQFilter.toArray());
        long allocCalcReportId;
        if (allocCalcReportDy == null) {
            allocCalcReportDy = BusinessDataServiceHelper.newDynamicObject("cad_alloccalcreport");
            allocCalcReportId = MfgfeeAllocHelper.getId();
            allocCalcReportDy.set("id", allocCalcReportId);
            allocCalcReportDy.set("org", orgId);
            allocCalcReportDy.set("costaccount", costAccountId);
            allocCalcReportDy.set("period", periodId);
            allocCalcReportDy.set("costdriver", complexDriverId);
            allocCalcReportDy.set("iscalcdata", Boolean.TRUE);
            allocCalcReportDy.set("appnum", appId);
        } else {
            allocCalcReportId = allocCalcReportDy.getLong("id");
            DynamicObjectCollection entryEntity = allocCalcReportDy.getDynamicObjectCollection("entryentity");
            entryEntity.clear();
        }
        SaveServiceHelper.save(new DynamicObject[] {allocCalcReportDy});

        // The function also learns whether the calculation report is disabled for this app.
        paramMap.put("isDisableAllocCalcReport", mfgfeeAllocHelper.isDisableAllocCalcReport(appId));
        paramMap.put("allocCalcReportId", allocCalcReportId);

        // True only when some custom record of a material-class driver has an entry with a
        // non-zero material aux property. This decides whether materialauxpty is taken from the
        // cost object or set to 0.
        boolean isConSiAux = false;
        if (!CadEmptyUtils.isEmpty(materials)) {
            QFilter qFilter = new QFilter("org", QCP.equals, orgId);
            qFilter.and(new QFilter("costaccount", QCP.equals, costAccountId));
            qFilter.and(new QFilter("appnum", QCP.equals, appId));
            qFilter.and(new QFilter("costdriver", QCP.in, materials));
            qFilter.and(new QFilter("entryentity.matauxpty", QCP.not_equals, 0L));
            isConSiAux = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
        }
        return startCostObjectCalculate(paramMap, totalDriverDs, classifiedMaterialDataSet, isConSiAux);
    }

    /**
     * For an audited material-group driver of this app, loads its custom records that are
     * effective at the period end for this org and cost account. Each record's material groups are
     * expanded into material rows and unioned, distinct, into the running
     * classifiedMaterialDataSet. The driver id is then added to materialGroups and its
     * ismatgroupcal flag is stored in paramMap under the id string, even when no record matched.
     * For any other class, or a missing driver, the input set is returned unchanged.
     */
    private static DataSet buildMaterialGroupDs(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId, DataSet classifiedMaterialDataSet, List<String> materialGroups, Map<String, Object> paramMap) {
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        qFilter.and("appnum", QCP.equals, appId).and("id", QCP.equals, costDriverId);
        DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver", "id,allocclass,ismatgroupcal", qFilter.toArray());
        if (costDriver != null) {
            String allocClass = costDriver.getString("allocclass");
            if (MATERIALGROUP.equals(allocClass)) {
                QFilter filters = new QFilter("org", QCP.equals, orgId);
                filters.and(new QFilter("appnum", QCP.equals, appId));

                filters.and(new QFilter("costdriver.id", QCP.equals, costDriverId));
                // Only records with a non-zero effectperiod count, combined with the
                // effective-date window at the period end.
                filters.and(new QFilter("effectperiod", QCP.not_equals, 0L));
                filters.and(new QFilter("costaccount", QCP.equals, costAccountId));

                filters.and(getEffectDateFilter(periodId));

                DynamicObject[] diyCostDriverDys = BusinessDataServiceHelper.load(ENTITY_DIYCOSTDRIVER
                        , "costdriver,org,materialgroupstd,entryentity,entryentity.materialgroup"
                        , filters.toArray());
                for (DynamicObject diyCostDriverDy : diyCostDriverDys) {
                    DynamicObject materialGroupStandard = diyCostDriverDy
                            .getDynamicObject("materialgroupstd");
                    DynamicObjectCollection entryEntity = diyCostDriverDy.getDynamicObjectCollection("entryentity");
                    Set<DynamicObject> materialGroupSet = new HashSet<>(16);
                    // The set removes groups repeated across entries of one record.
                    entryEntity.forEach(s -> materialGroupSet.add(s.getDynamicObject("materialgroup")));

                    DataSet materialDataSet = getClassifiedMaterialDataSet(materialGroupSet, materialGroupStandard);
                    if (classifiedMaterialDataSet == null) {
                        classifiedMaterialDataSet = materialDataSet;
                    } else {
                        classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialDataSet).distinct();
                    }
                }
                materialGroups.add(String.valueOf(costDriverId));
                paramMap.put(String.valueOf(costDriverId), costDriver.getBoolean("ismatgroupcal"));
            }
        }
        return classifiedMaterialDataSet;
    }


    /**
     * Reads the background parameter isSumAllocValue, which defaults to "0" when missing. Only the
     * value "1" turns summing on.
     */
    private static Boolean isSumAllocValue() {
        String sumAllocValue = CadBgParamUtils.getCadBgParamForString("isSumAllocValue", "0");
        return "1".equals(sumAllocValue);
    }

    /**
     * Prepares the merged driver rows for CostObjectCalculateFunction and runs it in an AlgoX job
     * grouped by benefcostcenter. paramMap must already hold orgId, costAccountId,
     * enableMulFactory and appId; the unboxing casts fail if any of the first three is absent.
     * Cost type ids and the accounting cost type per production org are added before the job
     * starts.
     */
    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap,
                                                   DataSet allDriverDs, DataSet classifiedMaterialDataSet, boolean isConSiAux) {
        long orgId = (Long) paramMap.get("orgId");
        long costAccountId = (Long) paramMap.get("costAccountId");

        boolean enableMulFactory = (Boolean) paramMap.get("enableMulFactory");

        Set<Long> costTypeSet = new HashSet<>(8);
        // Production orgs related to the accounting org. With multiple factories, one cost type is
        // looked up per org and the set drops repeats; otherwise a single cost type is taken with
        // no manufacturing org.
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
        if (enableMulFactory) {
            for (Long manuOrgId : productOrgs) {
                Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrgId);
                costTypeSet.add(costTypeId);
            }
        } else {
            Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
            costTypeSet.add(costTypeId);
        }
        paramMap.put("costTypeIds", costTypeSet);

        // Map from production org to its accounting cost type, also handed to the calculate
        // function.
        Map<Long, Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(orgId, new HashSet<>(productOrgs));
        paramMap.put("hsCostTypeByOrg", hsCostTypeByOrg);

        boolean isSumAllocValue = isSumAllocValue();

        // 先去重
        allDriverDs = allDriverDs.distinct();
        // With summing on, rows collapse to one per driver, org, manufacturing org, cost centers,
        // cost object and material. The document columns are then refilled with id 1 and empty
        // billno and billtypenum. For example, two bills giving 3 and 5 for the same cost object
        // become one row of 8.
        if (isSumAllocValue) {
            //根据分配标准读取，标记汇总分摊金额（生产中心设定）值为是 才需要汇总数据
            allDriverDs = allDriverDs.groupBy(new String[]{
                    "costdriver",
                    "org",
                    "manuorg",
                    "costcenter",
                    "benefcostcenter",
                    "costobject",
                    "material"}).sum("value").finish();
            allDriverDs = allDriverDs.addFields(new String[]{
                            "1L",
                            "''",
                            "''"},
                    new String[]{
                            "id",
                            "billno",
                            "billtypenum"});
        }
        //  成本对象取源报表值；成本中心、成本费用需要设定一个成本中心标准分配到源报表上
        DataSet costObjectDriverDs = allDriverDs.copy().filter("costobject != 0L and costobject is not null");
        // Rows with a cost object keep their own values, while rows with a zero or null cost
        // object are cost-center standards. The first filter reads a copy so that the second can
        // still read allDriverDs.
        DataSet costCenterDriverDs = allDriverDs.filter("costobject == 0L or costobject is null");
        // When material groups are present, the inner join keeps only cost-object rows whose
        // material appears in classifiedMaterialDataSet and adds that group id. A material in two
        // groups yields two rows. Without material groups, materialgroup is 0.
        if (classifiedMaterialDataSet != null) {
            costObjectDriverDs = costObjectDriverDs.join(classifiedMaterialDataSet, JoinType.INNER)
                    .on("material", "material").select(costObjectDriverDs.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        } else {
            costObjectDriverDs = costObjectDriverDs.addField("0L", "materialgroup");
        }

        // Distinct cost object ids, used to fetch configured code, track number and aux property
        // in one query.
        Set<Long> costObjectIds = new HashSet<>(16);
        DataSet costObjectDs = costObjectDriverDs.copy().select("costobject").distinct();
        for (Row row : costObjectDs) {
            costObjectIds.add(row.getLong("costobject"));
        }

        QFilter qFilter = new QFilter("id", QCP.in, costObjectIds);
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getCostObjectInfo", "cad_costobject",
                "id,configuredcode,tracknumber,auxpty as materialauxpty",
                qFilter.toArray(), null);

        String appId = (String) paramMap.get("appId");
        boolean isAca = "aca".equals(appId);
        // The inner join drops rows whose cost object is not found. For aca, configuredcode and
        // tracknumber are always 0. materialauxpty comes from the cost object only when isConSiAux
        // is true, and is 0 otherwise.
        if (isConSiAux) {
            if (isAca) {
                costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
                        .select(costObjectDriverDs.getRowMeta().getFieldNames(),
                                new String[]{
                                        "0L configuredcode",
                                        "0L tracknumber",
                                        "materialauxpty"
                                }).finish();
            } else {
                costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
                        .select(costObjectDriverDs.getRowMeta().getFieldNames(),
                                new String[]{
                                        "configuredcode",
                                        "tracknumber",
                                        "materialauxpty"
                                }).finish();
            }
        } else {
            if (isAca) {
                costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
                        .select(costObjectDriverDs.getRowMeta().getFieldNames(),
                                new String[]{
                                        "0L configuredcode",
                                        "0L tracknumber",
                                        "0L materialauxpty"
                                }).finish();
            } else {
                costObjectDriverDs = costObjectDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
                        .select(costObjectDriverDs.getRowMeta().getFieldNames(),
                                new String[]{
                                        "configuredcode",
                                        "tracknumber",
                                        "0L materialauxpty"
                                }).finish();
            }
        }

        // Cost-center rows get the same four extra columns, all 0 and in the same order, so the
        // two sets can be unioned.
        costCenterDriverDs = costCenterDriverDs.addFields(
                new String[]{
                        "0L",
                        "0L",
                        "0L",
                        "0L"},
                new String[]{
                        "materialgroup",
                        "configuredcode",
                        "tracknumber",
                        "materialauxpty"});

        // The calculate function sees all driver rows of one beneficiary cost center together. The
        // 60-minute commit and the read-back work as in doCalculateOnCostCenter.
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
        DataSet totalDriverDs = DataSetUtils.union(costObjectDriverDs, costCenterDriverDs);
        Input processingAllocInput = new DataSetInput(totalDriverDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        CostObjectCalculateFunction function = new CostObjectCalculateFunction(totalDriverDs.getRowMeta(), paramMap);

        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"benefcostcenter"}).reduceGroup(function);
        DataSetOutput dataSetOutput = new DataSetOutput(totalDriverDs.getRowMeta());
        String resultId = dataSetOutput.getId();

        mainDataSet.output(dataSetOutput);

        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        return session.readDataSet(resultId);
    }

    /**
     * 根据物料组标准拆分物料组集合到物料集合
     *
     * @param materialGroupSet
     */
    private static DataSet getClassifiedMaterialDataSet(Set<DynamicObject> materialGroupSet, DynamicObject materialGroupStandard) {
        // Fixed default material group standard id, used when the custom record names none.
        Object pkValue = 730148448254487552L;
        if (materialGroupStandard != null) {
            pkValue = materialGroupStandard.getPkValue();
        }
        DataSet classifiedMaterialDataSet = null;
        if (materialGroupSet != null && materialGroupSet.size() > 0) {
            // For each group, reads the standard's detail rows whose group long number is the
            // group's own or starts with it plus the delimiter, and labels every row with the
            // selected group's id. Example: if group 7 has long number 01 and the delimiter is
            // '.', materials under 01 and 01.02 both come back with materialgroup 7. Results are
            // unioned distinct, and a null or empty group set returns null.
            for (DynamicObject materialGroup : materialGroupSet) {
                long materialGroupId = materialGroup.getLong("id");
                QFilter filter = new QFilter("standard", QCP.equals, pkValue);
                filter.and(getGroupFilter(materialGroup, "group.longnumber"));
                DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet(
                        "FormulaUtil.getClassifiedMaterialDataSet",
                        "bd_materialgroupdetail",
                        materialGroupId + " as materialgroup,material",
                        filter.toArray(), "group desc");
                if (classifiedMaterialDataSet == null) {
                    classifiedMaterialDataSet = materialGroupDataSet;
                } else {
                    classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialGroupDataSet).distinct();
                }
            }
        }
        return classifiedMaterialDataSet;
    }


    /**
     * 获得物料组过滤条件
     *
     * @param materialGroup
     * @return QFilter
     */
    public static QFilter getGroupFilter(DynamicObject materialGroup, String fieldName) {

        // Builds an OR filter on fieldName that matches the group itself (exact long number) and
        // all its descendants (long number plus delimiter as a prefix). A null group yields an
        // always-true filter.
        if (materialGroup != null) {
            // The delimiter comes from the parent property of the material group entity when that
            // property is a ParentBasedataProp. Otherwise it stays empty.
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp) (Object) property;
            String longNumberDLM = "";
            if ((Object) group instanceof ParentBasedataProp) {
                ParentBasedataProp parentProp = (ParentBasedataProp) (Object) group;
                longNumberDLM = parentProp.getLongNumberDLM();
            }
            // Starts from an always-false filter, so each OR adds one match without widening the
            // filter to everything.
            QFilter groupFilter = QFilter.of("1 != 1");
            Set<String> groupNumSet = new HashSet<>(16);
            String longnumber = materialGroup.getString("longnumber");
            groupFilter.or(new QFilter(fieldName, QCP.like, longnumber + longNumberDLM + "%"));
            groupNumSet.add(longnumber);

            if (!groupNumSet.isEmpty()) {
                groupFilter.or(new QFilter(fieldName, QCP.in, groupNumSet));
            }
            return groupFilter;
        }

        return QFilter.of("1=1");
    }

    /**
     * True only for a non-blank string of ASCII digits. The pattern also accepts an empty match,
     * so the blank check is what rejects "". It separates driver-id operands from operators.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();

    }

    /**
     * union dataSet
     *
     * @param dataSet1
     * @param dataSet2
     * @return dataSet1 and dataSet2
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        // Null-tolerant union: returns whichever side is non-null, or null when both are null.
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        } else if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        }

        return dataSet1.union(dataSet2);
    }

    /**
     * 按成本对象维度 获取自定义成本动因的标准
     *
     * @param costDriverId
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param totalDriverDs
     * @param materials
     */

    private static DataSet getDiyCostDriverOnCostObject(Long costDriverId, Long orgId, Long costAccountId,
                                                        Long periodId, String appId, DataSet totalDriverDs,
                                                        List<Long> materials, boolean enableMulFactory, boolean planData, Long planschemeId) {

        // Adds one custom driver's cost-object standard rows to totalDriverDs and returns the new
        // accumulator. The driver must be audited and belong to appId; otherwise the accumulator
        // comes back unchanged. The allocation class picks the source: COSTCENTER and COSTOBJECT
        // add rows, MATERIAL only records the id in materials, and any other class adds nothing.
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        qFilter.and("appnum", QCP.equals, appId).and("id", QCP.equals, costDriverId);
        DynamicObject costDriver = QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER,
                "id,allocclass", qFilter.toArray());
        if (costDriver != null) {
            String algoKey = "kd.macc.cad.algox.utils.FormulaUtil#getDiyCostDriverOnCostObject";
            String allocClass = costDriver.getString("allocclass");
            if (COSTCENTER.equals(allocClass)) {
                List<Long> costDriverIds = new ArrayList<>();
                costDriverIds.add(costDriverId);
                // Cost-center class: custom and non-custom values are unioned and summed per
                // document. costobject and material are then set to 0, so these rows land in the
                // cost-center part of the later split; benefcostcenter keeps its source value.
                DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId, planData, planschemeId);
                MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId, costAccountId, planData, planschemeId);
                DataSet totalDs = diyCostDriverDs.union(notDiyDs);
                totalDs = totalDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,"
                            + "sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");

                totalDs = totalDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter," + "benefcostcenter,0 as costobject,0 as material,value,"
                            + "billtypenum");

                //增加标准之外的维度
                totalDriverDs = union(totalDriverDs, totalDs);
            } else if (COSTOBJECT.equals(allocClass)) {
                // Cost-object class: custom records that are not linked to resources and are
                // effective at the period end give one row per entry, with its cost object,
                // material and entry quantity.
                List<QFilter> filters = new ArrayList<>(10);
                // 基础数据过滤条件：成本核算组织
                QFilter orgFilter = new QFilter("org", QCP.equals, orgId);

                // 基础数据过滤条件：单据状态=C
                QFilter baseFilter = new QFilter("billstatus", QCP.equals, "C");
                baseFilter.and("appnum", QCP.equals, appId);
                filters.add(orgFilter);
                filters.add(new QFilter("appnum", QCP.equals, appId));

                filters.add(new QFilter("costdriver.id", QCP.equals, costDriverId));
                filters.add(new QFilter("costdriver.islinkresource", QCP.equals, false));
                filters.add(new QFilter("effectperiod", QCP.not_equals, 0L));
                filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
                filters.add(getEffectDateFilter(periodId));
                DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(
                        algoKey,
                        ENTITY_DIYCOSTDRIVER,
                        "costdriver,id,billno,org,manuorg,"
                                + "costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value,"
                                + "'sca_diycostdriver' as billtypenum", filters.toArray(new QFilter[] {}),
                        null);
                // 基础数据过滤条件：期间
                MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
                // 获取以资源为来源维度的单据
                Set<Long> costDriverIds = new HashSet<>();
                costDriverIds.add(costDriverId);
                // Resource-use documents for the driver supply further cost-object rows in the
                // same layout, with the plan-data flag passed on.
                DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter,
                        baseFilter, costDriverIds, costAccountId, periodId, planData, planschemeId);
                costObjectResourceUse = costObjectResourceUse
                        .select(new String[] { "costdriver", "id", "billno", "org", "manuorg", "costcenter", "costobject", "material",
                                "value", "billtypenum" });
                diyCostDriverDs = diyCostDriverDs.union(costObjectResourceUse);
                // 根据单据+成本动因+成本对象维度汇总（防止出现一个成本对象多行的情况）
                diyCostDriverDs = diyCostDriverDs
                        .executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum,"
                                + "sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum");
                //根据成本中心维度增加标准之外的维度
                diyCostDriverDs = diyCostDriverDs
                        .executeSql("select costdriver,id,billno,org,manuorg,costcenter," + "costcenter as benefcostcenter,costobject,material,value,"
                                + "billtypenum");
                totalDriverDs = union(totalDriverDs, diyCostDriverDs);

                // 加入增值活动，联合，次品处理活动的数据
                DataSet joinAndSecOnCostObject = mfgfeeAllocHelper.getJoinAndSecOnCostObject(orgId, orgFilter,
                        bookDateFilter, baseFilter, Collections.singleton(costDriverId));
                // The helper may return null, and then nothing is added. Otherwise its rows get
                // benefcostcenter from costcenter, like the rows above.
                if (joinAndSecOnCostObject != null) {
                    joinAndSecOnCostObject = joinAndSecOnCostObject
                            .executeSql("select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,"
                                    + "billtypenum");
                    totalDriverDs = union(totalDriverDs, joinAndSecOnCostObject);
                }
            } else if (MATERIAL.equals(allocClass)) {
                // Material-class drivers add no rows here; only the id is recorded for the
                // calculate function.
                materials.add(costDriverId);
            }
        }
        return totalDriverDs;
    }

    /**
     * 根据期间获取生效条件
     */
    public static QFilter getEffectDateFilter(Long periodId) {
        // A record is effective when effectdate is on or before the period end and expdate is
        // strictly after it. So a record that expires exactly at the period end is excluded.
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", QCP.less_than_or_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        // 基础数据过滤条件：期间
        QFilter qFilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        // An unknown period falls back to the current time as the end date.
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * 获取期间开始和结束时间过滤条件
     *
     * @param periodId
     * @return QFilter
     */
    private static QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        // Matches bizdate between the period's begin and end dates, both inclusive.
        QFilter datefilter = new QFilter("bizdate", QCP.large_than_or_equals, period.getDate("begindate"));
        datefilter.and("bizdate", QCP.less_than_or_equals, period.getDate("enddate"));
        return datefilter;
    }

    /**
     * 将公式中的复合型成本动因Id递归替换为公式，如果循环依赖则抛出异常
     *
     * @param formula
     * @param currentNumber
     * @param currentName
     * @param costDriverId
     * @return formula
     * @throws KDBizException
     */

    public static String getCompleteFormula(String formula, String currentNumber, String currentName, long costDriverId) throws KDBizException {
        // Expands complex drivers inside formula into their own formulas until only non-complex
        // ids remain. Every referenced id must be audited and enabled; otherwise a KDBizException
        // names the driver being edited by currentNumber and currentName. A complex driver whose
        // formula refers directly to costDriverId is reported as nesting. An empty or null formula
        // is returned unchanged.
        if (StringUtils.isNotEmpty(formula)) {

            List<Long> costDriverIds = getCostDriverIds(formula);

            QFilter qFilter = new QFilter("id", QCP.in, costDriverIds);

            // Matches any referenced driver that is not audited (status other than C) or has
            // enable set to 0.
            QFilter statusFilter = new QFilter("status", QCP.not_equals, "C");
            statusFilter.or(new QFilter("enable", QCP.equals, "0"));
            boolean isExists = QueryServiceHelper.exists(ENTITY_CAD_COSTDRIVER, new QFilter[] {qFilter, statusFilter});
            if (isExists) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s/%2$s”公式中存在非已审核或禁用状态的成本动因，请修改。",
                                "FormulaUtil_2", "macc-cad-algox", new Object[0]),
                        currentNumber, currentName));
            }

            // Narrows the same id filter to complex drivers only, whose formulas are then
            // substituted in.
            qFilter.and(new QFilter("iscomplexcd", QCP.equals, true));
            DynamicObjectCollection costDrivers = QueryServiceHelper.query(ENTITY_CAD_COSTDRIVER, "id,formula,name", qFilter.toArray());

            for (DynamicObject costDriver : costDrivers) {
                String subFormula = costDriver.getString("formula");
                String id = costDriver.getString("id");
                List<Long> costDriverIdList = getCostDriverIds(subFormula);
                if (costDriverIdList.contains(costDriverId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s/%2$s”公式中存在嵌套，请修改。", "FormulaUtil_3", "macc-cad-algox", new Object[0]), currentNumber, currentName));
                }
                // Brackets keep the sub-formula's precedence. Replacing 202 in "101*202" with
                // "303+404" gives "101*(303+404)", not "101*303+404".
                if (StringUtils.isNotBlank(subFormula)) {
                    subFormula = "(" + subFormula + ")";
                }
                formula = formula.replaceAll(id, subFormula);
                // Recurses on the whole expanded formula, so complex drivers brought in by the
                // substitution are also checked and expanded.
                formula = getCompleteFormula(formula, currentNumber, currentName, costDriverId);
            }
        }
        return formula;
    }

    /**
     * 获取公式中包含的成本动因ID集合
     *
     * @param formula
     */
    private static List<Long> getCostDriverIds(String formula) {
        // Splits on every non-digit, so each maximal run of digits is one id. For example, "(101+
        // 202)*303" gives [101, 202, 303]. Empty pieces from leading or adjacent operators are
        // skipped.
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            String[] formulaArr = formulaString.split("\\D");
            if (formulaArr != null) {
                for (String id : formulaArr) {
                    if (StringUtils.isNotBlank(id)) {
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }
}

/*
 * Evaluates a postfix allocation formula over each group of rows passed to an algox group-reduce
 * step. Each operand token becomes a dataset of driver values tagged with a type: cost center,
 * cost object, material, material group or a plain number. Its values come from the grouped rows,
 * from cost-driver bills or from material standard cost. Each operator pops two operands and
 * dispatches on their types to a join-based helper, which returns a new typed dataset for the
 * stack. The helpers rename the left operand's value to firstvalue before joining, guard against
 * null and zero, and keep firid/secid bill columns so the contributing bills and the computed line
 * can be appended to the allocation calc report before those columns are dropped. The dataset from
 * the last operator is written to the collector in the rowMeta layout.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance handles every reduce call it receives. rowMeta fixes the layout both of the
 * incoming grouped rows and of the emitted RowX records, and paramMap supplies the formula and all
 * query settings. The mutable isMatGroupCal field is overwritten inside reduce when a
 * material-group operand has its own setting. Its value therefore carries over to later operands
 * and to later groups handled by the same instance.
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * A token counts as an operator when it is found in this string. The dispatch in reduce only
     * has branches for the four arithmetic signs, so the parentheses never reach a helper.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * Type tags for operands and results. An operand's type map holds one of these keys. The
     * mapped number is 0 except for DIGITAL, where it is the literal itself; for example, the
     * token "2.5" gives {DIGITAL=2.5}.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIAL = "MATERIAL";
    private static final String MATERIALGROUP = "MATERIALGROUP";
    private static final String DIGITAL = "DIGITAL";
    /**
     * Entity queried for cost-driver bills. Its name is also written into billtypenum, so report
     * entries built from these rows can name the bill type they came from.
     */
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * Value expression for multiplying two joined operands: firstvalue comes from the left operand
     * and value from the right. When the product is null, for example because one side is null,
     * the row gets 0. So 4 × 2.5 gives 10, but 4 × null gives 0.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value";
    /**
     * Division counterpart of the product expression. A zero or null divisor yields 0 instead of
     * failing, so 9 / 3 gives 3 and 9 / 0 gives 0.
     */
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value";

    /**
     * Replaces an operand's value with its reciprocal, so the division helpers can reuse the
     * multiplication paths: 4 becomes 0.25, while 0 stays 0.
     */
    private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";

    /**
     * Layout of the grouped input rows and of the rows handed to the collector. reduce looks up
     * the org, manuorg, costcenter, costobject, material and value indexes in it.
     */
    public RowMeta rowMeta;

    /**
     * Holds the postfix token list under "exp", plus org, period, cost account, cost types, the
     * multi-factory flag and report settings. Entries are cast and unboxed directly, so a missing
     * orgId, costAccountId, periodId or enableMulFactory throws a NullPointerException.
     * Material-group driver ids can also appear as keys, each mapped to a Boolean that sets
     * isMatGroupCal.
     */
    public Map<String, Object> paramMap;

    /* 物料组是否按组内占比计算 */
    private boolean isMatGroupCal = true;

    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    /**
     * Returns the inherited sourceRowMeta, while reduce fills each output RowX by this.rowMeta's
     * field indexes. The two layouts must therefore describe the same fields in the same order for
     * emitted values to land in the right columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    /**
     * Evaluates the formula for one group. The group's rows become a dataset, and then each
     * postfix token either pushes an operand (a dataset plus its type map) or pops two operands
     * and pushes the combined result. The two stacks are always pushed and popped together, so the
     * dataset and the type at each depth belong together. Example: tokens [101, 202, *] push
     * driver 101, then driver 202; then * pops 202 as the second operand and 101 as the first, and
     * pushes their product.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // 将分组行记录转换为数据集
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, this.rowMeta);
        // 公式的运算，首先区分出是表达式数字还是运算符
        List<String> postfixExp = (List<String>) this.paramMap.get("exp");
        // Material drivers are matched by Long id, while material-group drivers are matched
        // against this list of strings, so the two lists must use these element types.
        List<String> materialGroup = (List<String>) this.paramMap.get("materialGroup");
        List<Long> materials = (List<Long>) this.paramMap.get("material");
        Set<Long> costTypeIds = (Set<Long>) this.paramMap.get("costTypeIds");
        // The simulated cost type is optional. If it is absent it becomes 0, and it is only used
        // by the auxiliary standard-cost operand.
        long simulCostTypeId = this.paramMap.get("simulCostTypeId") == null ? 0L
                : (Long) this.paramMap.get("simulCostTypeId");
        long orgId = (Long) this.paramMap.get("orgId");
        long costAccountId = (Long) this.paramMap.get("costAccountId");
        long periodId = (Long) this.paramMap.get("periodId");
        String appId = (String) this.paramMap.get("appId");
        // Maps each manufacturing org to its cost type. It is only read when multi-factory is on,
        // to give standard-cost rows a manuorg.
        Map<Long, Long> hsCostTypeByOrg = (Map<Long, Long>) this.paramMap.get("hsCostTypeByOrg");
        boolean enableMulFactory = (Boolean) this.paramMap.get("enableMulFactory");
        // Driver ids in this set are typed as COSTOBJECT directly, whatever allocclass is stored
        // on the driver.
        Set<Long> costObjectIdSet = (Set<Long>) this.paramMap.get("costObjectId");

        // 存放运算公式需要出栈的运算数据
        Stack<DataSet> opDsStack = new Stack<>();
        // 存放运算数据类型的栈
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();
        // 运算后生成的结果数据
        DataSet opResult = null;
        // Tokens arrive in postfix order, so an operator always applies to the two most recent
        // operands. An operator that appears before two operands are on the stack pops an empty
        // Stack, which throws EmptyStackException.
        for (String number : postfixExp) {
            // 是运算符
            if (OPERATOR.indexOf(number) >= 0) {
                // Types start empty. An operand whose type map is empty, such as an unrecognised
                // non-numeric token, keeps a blank type, and isSameType never treats a blank type
                // as equal to another.
                String firstType = "";
                String secondType = "";
                // The right operand is on top of the stack, so it is popped first. Swapping these
                // pops would reverse the operands of subtraction and division.
                DataSet secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
                double secondValue = 0.0;
                // Type maps hold at most one entry, so this loop just copies that entry out. For a
                // DIGITAL operand secondValue becomes the literal; for other types it stays 0.
                for (Map.Entry<String, Double> entry : secondTypeMap.entrySet()) {
                    secondType = entry.getKey();
                    secondValue = entry.getValue();
                }
                DataSet firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
                double firstvalue = 0.0;
                // Only the left operand is renamed. Its value column becomes firstvalue, so it can
                // sit next to the right operand's value after a join. A DIGITAL left operand is
                // not renamed, which is why helpers given a number on the left read the other
                // dataset's value column.
                for (Map.Entry<String, Double> entry : firstTypeMap.entrySet()) {
                    firstType = entry.getKey();
                    firstvalue = entry.getValue();
                    // Each projection keeps the key columns that the helpers for that type join
                    // on: benefcostcenter for cost centers, costobject with material keys for cost
                    // objects, the material keys for materials, and materialgroup for groups.
                    switch (firstType) {
                        case COSTCENTER:
                            firstDs = firstDs.executeSql(
                                    "select id,billno,org,manuorg,costcenter,benefcostcenter,value as firstvalue,billtypenum");
                            break;
                        case COSTOBJECT:
                            firstDs = firstDs.executeSql(
                                    "select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
                            break;
                        case MATERIAL:
                            firstDs = firstDs.executeSql(
                                    "select id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
                            break;
                        case MATERIALGROUP:
                            firstDs = firstDs.executeSql(
                                    "select id,billno,org,costcenter,materialgroup,value as firstvalue,billtypenum");
                            break;
                        default:
                            break;
                    }
                }
                // Starts empty, so an operator whose operand types match no branch produces no
                // result type. buildResultType replaces the map whenever a branch runs.
                Map<String, Double> opResultTypeMap = new HashMap<>(16);
                switch (number) {
                    case "+":
                        // Addition and subtraction only combine operands of the same type. Mixed
                        // types under + or - fall through this switch without calling any helper.
                        if (this.isSameType(firstType, secondType)) {
                            // 同类型相加
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doAddOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doAddOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doAddOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "-":
                        if (this.isSameType(firstType, secondType)) {
                            // 同类型相减
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doSubtractOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doSubtractOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doSubtractOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "*":
                        if (this.isSameType(firstType, secondType)) {
                            // 同类型相乘
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doMultiplyOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doMultiplyOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doMultiplyOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Mixed-type products involving a cost object always come out typed
                            // COSTOBJECT: a cost center, material or material group combined with
                            // a cost object in either order. A number scales the other operand,
                            // and the result keeps that operand's type.
                            switch (firstType) {
                                case COSTCENTER:
                                    // The cost-object dataset is passed first with isReverse true.
                                    // Here the cost center was the left operand and already
                                    // carries firstvalue, while the cost object still has value.
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 成本中心乘于核算对象
                                        opResult = doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    // isReverse true tells the helper the number was on the right,
                                    // so the cost-center rows carry firstvalue. For example,
                                    // firstvalue 40 with secondValue 2.5 gives 100.
                                    if (DIGITAL.equals(secondType)) {
                                        // 成本中心乘于数字
                                        opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    // The cost object is the left operand here, so it already
                                    // carries firstvalue, and each helper is called with isReverse
                                    // false.
                                    if (COSTCENTER.equals(secondType)) {
                                        // 核算对象乘于成本中心
                                        opResult = doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (MATERIAL.equals(secondType)) {
                                        // 核算对象乘于物料
                                        opResult = doMulOnCostObjectToMaterial(firstDs, secondDs, enableMulFactory,
                                                false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (MATERIALGROUP.equals(secondType)) {
                                        // 核算对象乘于物料组
                                        opResult = doMulOnCostObjectToMaterialGroup(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        // 核算对象乘于数字
                                        opResult = doMultiplyOnDigToCostObject(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case MATERIAL:
                                    if (COSTOBJECT.equals(secondType)) {
                                        // Material was the left operand, so the datasets are
                                        // passed in swapped order and isReverse tells the helper
                                        // to swap the value and firstvalue columns back before
                                        // joining.
                                        opResult = doMulOnCostObjectToMaterial(secondDs, firstDs, enableMulFactory,
                                                true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        // 物料乘于数字
                                        opResult = doMulOnDigToMaterial(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                case MATERIALGROUP:
                                    // A material group on the left is passed second with isReverse
                                    // true. The helper renames both datasets, so the group keeps
                                    // value and the cost object gets firstvalue.
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 物料组乘于核算对象
                                        opResult = doMulOnCostObjectToMaterialGroup(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case DIGITAL:
                                    // A number on the left was never renamed, so the right operand
                                    // keeps its value column. The helpers are therefore called
                                    // with isReverse false and the left literal firstvalue.
                                    if (COSTCENTER.equals(secondType)) {
                                        // 数字乘于成本中心
                                        opResult = doMultiplyOnDigToCostCenter(secondDs, firstvalue, false);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 数字乘于核算对象
                                        opResult = doMultiplyOnDigToCostObject(secondDs, firstvalue, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (MATERIAL.equals(secondType)) {
                                        // 数字乘于物料
                                        opResult = doMulOnDigToMaterial(secondDs, firstvalue, false);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "/":
                        if (this.isSameType(firstType, secondType)) {
                            // 同类型相除
                            switch (firstType) {
                                case COSTCENTER:
                                    // 成本中心除于成本中心
                                    opResult = doDivideOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    // 核算对象除于核算对象
                                    opResult = doDivisideOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doDivisideOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Mixed-type division is done by the helpers: they turn the divisor
                            // into its reciprocal and then multiply. A number divisor is applied
                            // directly to the other operand's rows.
                            switch (firstType) {
                                case COSTCENTER:
                                    // Cost center divided by cost object gives a cost-object
                                    // result. Each cost object's value is inverted and then
                                    // multiplied by the matching cost-center value, so 300 / 4
                                    // becomes 300 × 0.25 = 75.
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 成本中心除于核算对象
                                        opResult = doDivOnCostCenterToObject(firstDs, secondDs, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        // 成本中心除于数字
                                        opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    // Cost object divided by cost center: the cost-center value is
                                    // inverted and joined on benefcostcenter, so 50 / 200 becomes
                                    // 50 × 0.005 = 0.25.
                                    if (COSTCENTER.equals(secondType)) {
                                        // 核算对象除于成本中心
                                        opResult = doDivOnCostObjectToCenter(firstDs, secondDs, enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (MATERIAL.equals(secondType)) {
                                        // 核算对象除于物料
                                        opResult = doDivOnCostObjectToMaterial(firstDs, secondDs, false,
                                                enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        // 核算对象除于数字
                                        opResult = doDivideOnDigToCostObject(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (MATERIALGROUP.equals(secondType)) {
                                        // 核算对象除于物料组
                                        opResult = doDivOnCostObjectToMaterialGroup(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case MATERIAL:
                                    // isReverse true means the material is the dividend, so the
                                    // helper inverts the cost-object value instead of the material
                                    // value.
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 物料除于核算对象
                                        opResult = doDivOnCostObjectToMaterial(secondDs, firstDs, true,
                                                enableMulFactory);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if (DIGITAL.equals(secondType)) {
                                        // 物料除于数字
                                        opResult = doDivideOnDigToMaterial(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                case MATERIALGROUP:
                                    // Material group divided by cost object: the cost-object value
                                    // is inverted and then multiplied along the material-group
                                    // path, whose result depends on isMatGroupCal.
                                    if (COSTOBJECT.equals(secondType)) {
                                        // 物料组除于核算对象
                                        opResult = doDivOnCostObjectToMaterialGroup(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // 将结果压入栈
                if (opResult != null) {
                    // Only a non-null result is pushed. opResult is declared outside the loop, so
                    // it always holds the most recent result, and after the last operator that is
                    // the formula's value.
                    opDsStack.push(opResult);
                    opTypeAndNumberStack.add(opResultTypeMap);
                }
            } else {
                // Operand branch. The token is classified, in this order, as a material driver, a
                // material-group driver, a driver read from the grouped rows, or a numeric
                // literal.
                Map<String, Double> typeMap = new HashMap<>(16);
                DataSet diyCostDriverDs;
                // 是整数
                if (isInteger(number) && materials.contains(Long.valueOf(number))) {
                    // Two reserved driver ids stand for standard cost and are read from material
                    // cost info instead of driver bills. Any other material driver id reads its
                    // cost-driver bills.
                    if (String.valueOf(CostDriverIdConstant.STANDARD_COST_SCA).equals(number)) {
                        // 标准成本_生产从成本类型里获取
                        QFilter costTypeFilter = new QFilter("costtype", "in", costTypeIds);
                        // Limits cost info to entries effective for the period; FormulaUtil builds
                        // this filter from periodId.
                        QFilter dateFilter = FormulaUtil.getEffectDateFilter(periodId);
                        diyCostDriverDs = QueryServiceHelper.queryDataSet("getmatcostinfo", "cad_matcostinfo",
                                "id,costtype,material,configuredcode,tracknumber,auxpty as materialauxpty,entryentity.standardcost value",
                                new QFilter[]{costTypeFilter, dateFilter}, null);
                        // With multiple factories, each cost-info row gets the manuorg of its cost
                        // type through an inner join on costtype. Cost info under a cost type that
                        // is not a value in hsCostTypeByOrg is therefore dropped. Without multiple
                        // factories, manuorg is 0.
                        if (enableMulFactory) {
                            List<Object[]> lists = Lists.newArrayList();
                            hsCostTypeByOrg.forEach((x, y) -> {
                                lists.add(new Object[]{x, y});
                            });
                            // Builds an in-memory dataset of (manuorg, costtype) pairs from the
                            // map entries so it can be joined like a queried dataset. Two orgs
                            // that share a cost type give each cost-info row two manuorg copies.
                            DataSet manuCostTypeDs = Algo.create("CostObjectCalculateFunction.CreateMat").createDataSet(
                                    lists.iterator(), new RowMeta(
                                            new Field[]{new Field("manuorg", DataType.LongType),
                                                    new Field("costtype", DataType.LongType)}));
                            diyCostDriverDs = diyCostDriverDs.join(manuCostTypeDs, JoinType.INNER)
                                    .on("costtype", "costtype")
                                    .select(new String[]{"id", "material", "configuredcode", "tracknumber",
                                            "materialauxpty", "value"}, new String[]{"manuorg"})
                                    .finish();
                        } else {
                            // Adds a constant manuorg of 0, so both branches reach the select
                            // below with the same columns.
                            diyCostDriverDs = diyCostDriverDs.addField("0L", "manuorg");
                        }
                        // Reshapes standard cost into the common material operand layout.
                        // costdriver carries the reserved id, org is this run's org, costcenter is
                        // 0, and billtypenum names the cost-info entity so report entries can
                        // identify the source.
                        diyCostDriverDs = diyCostDriverDs.select(CostDriverIdConstant.STANDARD_COST_SCA
                                + " as costdriver,id,'' as billno," + orgId
                                + " as org,manuorg,0L as costcenter,material,materialauxpty,configuredcode,tracknumber,value,'cad_matcostinfo' as billtypenum");
                    } else if (String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA).equals(number)) {
                        // 标准成本_辅助从模拟成本类型获取
                        QFilter costTypeFilter = new QFilter("costtype", "in", simulCostTypeId);
                        QFilter dateFilter = FormulaUtil.getEffectDateFilter(periodId);
                        diyCostDriverDs = QueryServiceHelper.queryDataSet("getmatcostinfo", "cad_matcostinfo",
                                "id,material,configuredcode,tracknumber,auxpty as materialauxpty,entryentity.standardcost value",
                                new QFilter[]{costTypeFilter, dateFilter}, null);
                        // Same layout as the production branch, but manuorg is fixed at 0 here
                        // whether or not multi-factory is enabled.
                        diyCostDriverDs = diyCostDriverDs.select(CostDriverIdConstant.STANDARD_COST_ACA
                                + " as costdriver,id,'' as billno," + orgId
                                + " as org,0L as manuorg,0L as costcenter,material,materialauxpty,configuredcode,tracknumber,value,'cad_matcostinfo' as billtypenum");
                    } else {
                        String algoKey = "kd.macc.cad.algox.function.CostObjectCalculateFunction#reduce";
                        // 直接从成本动因单据获取
                        List<QFilter> filters = new ArrayList<>(10);
                        // Bills must match this org, app, driver id and cost account, have a
                        // nonzero effectperiod, and pass the period's effective-date filter.
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        filters.add(orgFilter);
                        filters.add(new QFilter("appnum", "=", appId));
                        filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                        filters.add(new QFilter("effectperiod", "!=", 0L));
                        filters.add(new QFilter("costaccount", "=", costAccountId));
                        filters.add(FormulaUtil.getEffectDateFilter(periodId));
                        String selectFields;
                        // For the aca app, configuredcode and tracknumber are fixed at 0. In that
                        // app, material joins effectively match on material and auxiliary property
                        // alone whenever the other operand also carries 0 in those columns.
                        if ("aca".equals(appId)) {
                            selectFields = "costdriver,id,billno,org,manuorg,costcenter,entryentity.matnum as material,entryentity.matauxpty as materialauxpty,"
                                    + "0L as configuredcode,0L as tracknumber,entryentity.entryqty as value";
                        } else {
                            selectFields = "costdriver,id,billno,org,manuorg,costcenter,entryentity.matnum as material,entryentity.matauxpty as materialauxpty,"
                                    + "entryentity.configuredcode as configuredcode,entryentity.tracknumber as tracknumber,entryentity.entryqty as value";
                        }
                        // Entries are then summed per bill and full material key. Several entries
                        // of one bill for the same material collapse into one row; for example,
                        // quantities 3 and 5 become 8. Separate bills stay separate rows, because
                        // id and billno are part of the grouping.
                        diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER, selectFields,
                                filters.toArray(new QFilter[0]), null);
                        // 数据按照物料、辅助属性、配置号、跟踪号分组
                        diyCostDriverDs = diyCostDriverDs.executeSql(
                                        "select costdriver,id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,sum(value) value"
                                                + " group by costdriver,id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber")
                                .addField("'" + ENTITY_DIYCOSTDRIVER + "'", "billtypenum");
                    }
                    // Every material-driver source, whether standard cost or bills, is tagged
                    // MATERIAL.
                    typeMap = buildResultType(MATERIAL);
                } else if (isInteger(number) && materialGroup.contains(number)) {
                    // Material-group drivers use the same bill filters as material drivers but
                    // read the group on each entry instead of the material.
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter("org", "=", orgId));
                    filters.add(new QFilter("appnum", "=", appId));
                    filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                    filters.add(new QFilter("effectperiod", "!=", 0L));
                    filters.add(new QFilter("costaccount", "=", costAccountId));
                    filters.add(FormulaUtil.getEffectDateFilter(periodId));
                    diyCostDriverDs = QueryServiceHelper.queryDataSet(
                            "CostObjectCalculateFunction#getMatGroup", ENTITY_DIYCOSTDRIVER,
                            "costdriver,id,billno,org,manuorg,costcenter,entryentity.materialgroup as materialgroup,entryentity.entryqty as value",
                            filters.toArray(new QFilter[0]), null);
                    // Sums entry quantities per bill and material group, so two entries for one
                    // group in one bill, say 40 and 60, become a single row of 100.
                    diyCostDriverDs = diyCostDriverDs.executeSql(
                                    "select costdriver,org,id,billno,org,manuorg,costcenter,materialgroup,sum(value) value"
                                            + " group by costdriver,org,id,billno,org,manuorg,costcenter,materialgroup")
                            .addField("'" + ENTITY_DIYCOSTDRIVER + "'", "billtypenum");
                    // A paramMap entry keyed by this group driver's id overrides isMatGroupCal.
                    // Without one, the field keeps its previous value, which starts as true.
                    if (this.paramMap.get(number) != null) {
                        this.isMatGroupCal = (Boolean) this.paramMap.get(number);
                    }
                    typeMap = buildResultType(MATERIALGROUP);
                } else {
                    // Drivers not typed as material or material group are taken from the grouped
                    // input rows. Filtering a copy leaves ds usable for later operands. The same
                    // filter also runs for numeric literals, but the number helpers only use the
                    // other operand's dataset.
                    diyCostDriverDs = ds.copy().filter("costdriver = " + number);
                    boolean isExist = false;
                    // Only all-digit tokens are looked up as cost drivers, so a literal like 2.5
                    // skips the lookup. A digit-only literal such as 3 that equals an existing
                    // driver id is treated as that driver, not as the number.
                    if (isInteger(number)) {
                        isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
                    }
                    if (isExist) {
                        // A driver whose id is in costObjectIdSet is typed COSTOBJECT directly.
                        // Otherwise its allocclass sets the type; a class that is not one of the
                        // four known tags leaves the map empty.
                        if (CadEmptyUtils.isEmpty(costObjectIdSet) || !costObjectIdSet.contains(Long.parseLong(number))) {
                            QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                            DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass", qFilter.toArray());
                            // If no driver row is found, the type map stays empty, the same as for
                            // an unrecognised token.
                            if (costDriverObject != null) {
                                String allocClass = costDriverObject.getString("allocclass");
                                typeMap = buildResultType(allocClass);
                            }
                        } else {
                            typeMap = buildResultType(COSTOBJECT);
                        }
                    } else {
                        // Tokens that are not drivers become DIGITAL when they look numeric. Any
                        // other token gets an empty type map but is still pushed, so the two
                        // stacks stay the same height.
                        if (this.isNumeric(number)) {
                            typeMap.put(DIGITAL, Double.parseDouble(number));
                        }
                    }
                }
                // The type and the dataset are pushed as a pair; an operator later pops them in
                // the same order, keeping index n of both stacks for the same operand.
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }
        }
        // With no operator in the formula, opResult stays null and the group emits nothing, even
        // when it has a single valid operand.
        if (opResult != null) {
            for (Row row : opResult) {
                // Each output row copies org, cost center, cost object, material and value from
                // the final result. manuorg is copied only in multi-factory mode; otherwise that
                // slot is left unset.
                RowX targetRow = new RowX(this.rowMeta.getFieldCount());
                targetRow.set(this.rowMeta.getFieldIndex("org"), row.get("org"));
                if (enableMulFactory) {
                    targetRow.set(this.rowMeta.getFieldIndex("manuorg"), row.get("manuorg"));
                }
                targetRow.set(this.rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(this.rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                targetRow.set(this.rowMeta.getFieldIndex("material"), row.get("material"));
                // A null value is written as BigDecimal zero, so every emitted row carries a
                // number.
                targetRow.set(this.rowMeta.getFieldIndex("value"),
                        row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }

    /**
     * [判断是否整数]
     */
    private boolean isInteger(String str) {
        // Blank input is rejected first. The pattern then accepts digits only, so "-1" and "2.5"
        // are not integers, while "007" is.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // 非负整数
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * [判断是否数字]
     */
    private boolean isNumeric(String str) {
        // Blank input returns false. The pattern then accepts an optional minus, one or more
        // digits, one optional character and trailing digits, so "-3", "12" and "2.5" all match.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // 整数或者小数都可
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * [判断两个类型是否相同]
     */
    private boolean isSameType(String firstType, String secondType) {
        // Blank types never match, so operands whose type could not be resolved are never combined
        // as same-type.
        if (StringUtils.isAnyBlank(firstType, secondType)) {
            return false;
        }
        return StringUtils.equals(firstType, secondType);
    }

    /**
     * [锁定类型]
     */
    private Map<String, Double> buildResultType(String type) {
        // Builds a single-entry type map that carries 0 as its number. DIGITAL and unknown types
        // produce an empty map, which is why reduce fills a DIGITAL operand's map itself with the
        // literal.
        Map<String, Double> resultType = new HashMap<>();
        switch (type) {
            case COSTCENTER:
                resultType.put(COSTCENTER, 0d);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT, 0d);
                break;
            case MATERIALGROUP:
                resultType.put(MATERIALGROUP, 0d);
                break;
            case MATERIAL:
                resultType.put(MATERIAL, 0d);
                break;
            default:
                break;
        }
        return resultType;
    }

    /**
     * [物料组公式计算，保存数据]
     */
    private void saveMaterialGroupFormulaCalcReport(DataSet opResult, String exp) {
        // Runs only when the isDisableAllocCalcReport parameter is true. When it is false, the
        // method returns before loading or saving the report.
        boolean isDisableAllocCalcReport = (Boolean) this.paramMap.get("isDisableAllocCalcReport");
        if (!isDisableAllocCalcReport) {
            return;
        }
        // The report is loaded from cache by id, and new entries are appended after the existing
        // ones. seq continues from the current entry count, so an entry list of 4 gives the next
        // entry seq 4.
        long allocCalcReportId = (Long) this.paramMap.get("allocCalcReportId");
        DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId,
                "cad_alloccalcreport");
        DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
        int seq = entryEntity.size();
        // Iterates a copy, so the caller can still project opResult after the report is written.
        for (Row row : opResult.copy()) {
            Long firstId = row.getLong("firid");
            Long secondId = row.getLong("secid");
            // A source id of 0 or null means that side had no row. The value -1 marks a result
            // computed by an earlier operator, not a bill, so such a side is not listed but still
            // counts toward the combined line.
            boolean isFirstData = firstId != null && firstId != 0L;
            boolean isSecondData = secondId != null && secondId != 0L;
            boolean isInterSectData = isFirstData && isSecondData;
            if (isFirstData && firstId != -1L) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", firstId);
                entity.set("billnumber", row.getString("firbillno"));
                entity.set("allocvalue", row.getBigDecimal("firvalue"));
                entity.set("billtypenum", row.getString("firbilltypenum"));
                // For the cost-object side, the calc text shows how the share was derived:
                // origfirstvalue 30 and totalvalue 100 give "30.0000000000 / 100.0000000000 =
                // 0.3000000000".
                entity.set("calcresult", String.format("%s / %s = %s", this.dealScale(row.getBigDecimal("origfirstvalue")),
                        this.dealScale(row.getBigDecimal("totalvalue")), this.dealScale(row.getBigDecimal("firvalue"))));
                entity.set("seq", seq++);
            }
            // The group side is listed as its own bill entry, but without calc text, because its
            // value is the raw driver quantity.
            if (isSecondData && secondId != -1L) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", secondId);
                entity.set("billnumber", row.getString("secbillno"));
                entity.set("allocvalue", row.getBigDecimal("secvalue"));
                entity.set("billtypenum", row.getString("secbilltypenum"));
                entity.set("seq", seq++);
            }
            // When both sides matched, one more entry records the combination as "first op second
            // = result" with no bill id.
            if (isInterSectData) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("allocvalue", row.getBigDecimal("value"));
                entity.set("calcresult",
                        String.format("%s %s %s = %s", this.dealScale(row.getBigDecimal("firvalue")), exp,
                                this.dealScale(row.getBigDecimal("secvalue")), this.dealScale(row.getBigDecimal("value"))));
                entity.set("seq", seq++);
            }
        }
        // The whole report is saved once, after all rows have been appended.
        SaveServiceHelper.save(new DynamicObject[]{reportEntity});
    }

    /**
     * [除法保存]
     */
    private void saveDivFormulaCalcReport(DataSet opResult, String exp) {
        // Report writer for cost object divided by cost object. Besides listing each contributing
        // bill once, it writes one summary line per cost object with the summed dividend and
        // divisor and their quotient.
        boolean isDisableAllocCalcReport = (Boolean) this.paramMap.get("isDisableAllocCalcReport");
        if (!isDisableAllocCalcReport) {
            return;
        }
        long allocCalcReportId = (Long) this.paramMap.get("allocCalcReportId");
        DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId,
                "cad_alloccalcreport");
        DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
        int seq = entryEntity.size();
        // Keys of the form costobject@billid. The join pairs each bill with every partner row, so
        // this set keeps each bill listed once per cost object.
        Set<String> hasAddEntryKey = new HashSet<>(256);
        StringBuilder sb = new StringBuilder();
        // Rows are treated as grouped by cost object in iteration order. preCostObject tracks the
        // current one, and the two maps hold its running dividend and divisor sums.
        long preCostObject = 0L;
        Map<Long, BigDecimal> firstValueMap = new HashMap<>(16);
        Map<Long, BigDecimal> secondValueMap = new HashMap<>(16);
        long costCenterId = 0;
        for (Row row : opResult.copy()) {
            Long firstId = row.getLong("firid");
            Long secondId = row.getLong("secid");
            boolean isFirstData = firstId != null && firstId != 0L;
            boolean isSecondData = secondId != null && secondId != 0L;
            long costObjectId = row.getLong("costobject").longValue();
            if (preCostObject == 0L) {
                preCostObject = costObjectId;
            }
            // When the cost object changes and both sums exist, the previous cost object's summary
            // is written and the maps are reset. Example: dividend bills 6 and 4 and divisor bills
            // 2 and 3 give "10 / 5 = 2".
            if (preCostObject != costObjectId && !CadEmptyUtils.isEmpty(firstValueMap)
                    && !CadEmptyUtils.isEmpty(secondValueMap)) {
                // Each map holds at most one key, the tracked cost object, so the first entry is
                // the whole sum.
                long finalCostObjectId = firstValueMap.keySet().iterator().next();
                BigDecimal firstValue = firstValueMap.values().iterator().next();
                BigDecimal secondValue = secondValueMap.values().iterator().next();
                // BigDecimal.divide with only a rounding mode keeps the dividend's scale, so 10 /
                // 3 gives 3 and 10.00 / 3 gives 3.33. A zero or null divisor gives 0.
                BigDecimal allocValue = (secondValue != null && secondValue.compareTo(BigDecimal.ZERO) != 0)
                        ? firstValue.divide(secondValue, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", finalCostObjectId);
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("allocvalue", allocValue);
                entity.set("calcresult", String.format("%s %s %s = %s", this.dealScale(firstValue), exp,
                        this.dealScale(secondValue), this.dealScale(allocValue)));
                entity.set("seq", seq++);
                firstValueMap.clear();
                secondValueMap.clear();
                preCostObject = costObjectId;
            }
            if (isFirstData && firstId != -1L) {
                // One StringBuilder is reused for every key and cleared with setLength(0) after
                // each use.
                sb.append(row.getLong("costobject")).append("@").append(firstId);
                if (!hasAddEntryKey.contains(sb.toString())) {
                    DynamicObject entity = entryEntity.addNew();
                    entity.set("costobject", row.getLong("costobject"));
                    entity.set("benefcostcenter", row.getLong("costcenter"));
                    entity.set("bizbillid", firstId);
                    entity.set("billnumber", row.getString("firbillno"));
                    entity.set("allocvalue", row.getBigDecimal("firvalue"));
                    entity.set("billtypenum", row.getString("firbilltypenum"));
                    entity.set("seq", seq++);
                    hasAddEntryKey.add(sb.toString());
                    // A bill's value is added only the first time that bill is seen and only for
                    // the tracked cost object, so repeated join rows do not inflate the sums.
                    if (preCostObject == costObjectId) {
                        if (firstValueMap.get(costObjectId) != null) {
                            firstValueMap.put(costObjectId, firstValueMap.get(costObjectId).add(row.getBigDecimal("firvalue")));
                        } else {
                            firstValueMap.put(costObjectId, row.getBigDecimal("firvalue"));
                        }
                    }
                }
                sb.setLength(0);
            }
            if (isSecondData && secondId != -1L) {
                sb.append(row.getLong("costobject")).append("@").append(secondId);
                if (!hasAddEntryKey.contains(sb.toString())) {
                    // Remembers the cost center of the latest newly listed divisor bill, for the
                    // summary written after the loop.
                    costCenterId = row.getLong("costcenter");
                    DynamicObject entity = entryEntity.addNew();
                    entity.set("costobject", row.getLong("costobject"));
                    entity.set("benefcostcenter", row.getLong("costcenter"));
                    entity.set("bizbillid", secondId);
                    entity.set("billnumber", row.getString("secbillno"));
                    entity.set("allocvalue", row.getBigDecimal("secvalue"));
                    entity.set("billtypenum", row.getString("secbilltypenum"));
                    entity.set("seq", seq++);
                    hasAddEntryKey.add(sb.toString());
                    if (preCostObject == costObjectId) {
                        if (secondValueMap.get(costObjectId) != null) {
                            secondValueMap.put(costObjectId, secondValueMap.get(costObjectId).add(row.getBigDecimal("secvalue")));
                        } else {
                            secondValueMap.put(costObjectId, row.getBigDecimal("secvalue"));
                        }
                    }
                }
                sb.setLength(0);
            }
        }
        // Writes the summary for the last cost object, because no following row triggers the
        // change check. Its benefcostcenter is the cost center recorded from the last newly listed
        // divisor bill.
        if (!CadEmptyUtils.isEmpty(firstValueMap) && !CadEmptyUtils.isEmpty(secondValueMap)) {
            long finalCostObjectId = firstValueMap.keySet().iterator().next();
            BigDecimal firstValue = firstValueMap.values().iterator().next();
            BigDecimal secondValue = secondValueMap.values().iterator().next();
            BigDecimal allocValue = (secondValue != null && secondValue.compareTo(BigDecimal.ZERO) != 0)
                    ? firstValue.divide(secondValue, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            DynamicObject entity = entryEntity.addNew();
            entity.set("costobject", finalCostObjectId);
            entity.set("benefcostcenter", costCenterId);
            entity.set("allocvalue", allocValue);
            entity.set("calcresult", String.format("%s %s %s = %s", this.dealScale(firstValue), exp,
                    this.dealScale(secondValue), this.dealScale(allocValue)));
            entity.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{reportEntity});
    }

    /**
     * [只保存公式中涉及到的在公式中生效的数据]
     */
    private void saveFormulaCalcReport(DataSet opResult, String exp, boolean isNumeric) {
        // General report writer used by most helpers. isNumeric selects the layout for an operand
        // combined with a plain number; otherwise rows are read in the firid/secid layout of a
        // two-dataset join.
        boolean isDisableAllocCalcReport = (Boolean) this.paramMap.get("isDisableAllocCalcReport");
        if (!isDisableAllocCalcReport) {
            return;
        }
        long allocCalcReportId = (Long) this.paramMap.get("allocCalcReportId");
        DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId,
                "cad_alloccalcreport");
        DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
        int seq = entryEntity.size();
        for (Row row : opResult.copy()) {
            // With a number operand, each result row is reported as its own bill entry, using its
            // id, billno and already scaled value.
            if (isNumeric) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", row.getLong("id"));
                entity.set("billnumber", row.getString("billno"));
                entity.set("allocvalue", row.getBigDecimal("value"));
                entity.set("billtypenum", row.getString("billtypenum"));
                entity.set("seq", seq++);
            } else {
                // Same first/second/intersection logic as the material-group writer, but without
                // share text on the first side.
                Long firstId = row.getLong("firid");
                Long secondId = row.getLong("secid");
                boolean isFirstData = firstId != null && firstId != 0L;
                boolean isSecondData = secondId != null && secondId != 0L;
                boolean isInterSectData = isFirstData && isSecondData;
                if (isFirstData && firstId != -1L) {
                    DynamicObject entity = entryEntity.addNew();
                    entity.set("costobject", row.getLong("costobject"));
                    entity.set("benefcostcenter", row.getLong("costcenter"));
                    entity.set("bizbillid", firstId);
                    entity.set("billnumber", row.getString("firbillno"));
                    entity.set("allocvalue", row.getBigDecimal("firvalue"));
                    entity.set("billtypenum", row.getString("firbilltypenum"));
                    entity.set("seq", seq++);
                }
                if (isSecondData && secondId != -1L) {
                    DynamicObject entity = entryEntity.addNew();
                    entity.set("costobject", row.getLong("costobject"));
                    entity.set("benefcostcenter", row.getLong("costcenter"));
                    entity.set("bizbillid", secondId);
                    entity.set("billnumber", row.getString("secbillno"));
                    entity.set("allocvalue", row.getBigDecimal("secvalue"));
                    entity.set("billtypenum", row.getString("secbilltypenum"));
                    entity.set("seq", seq++);
                }
                if (isInterSectData) {
                    DynamicObject entity = entryEntity.addNew();
                    entity.set("costobject", row.getLong("costobject"));
                    entity.set("benefcostcenter", row.getLong("costcenter"));
                    entity.set("allocvalue", row.getBigDecimal("value"));
                    entity.set("calcresult",
                            String.format("%s %s %s = %s", this.dealScale(row.getBigDecimal("firvalue")), exp,
                                    this.dealScale(row.getBigDecimal("secvalue")), this.dealScale(row.getBigDecimal("value"))));
                    entity.set("seq", seq++);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{reportEntity});
    }

    /**
     * Formats report numbers. null and any zero, such as 0.00, print as "0"; other values are
     * rounded half-up to ten decimals, so 1.5 prints "1.5000000000".
     */
    private String dealScale(BigDecimal value) {
        if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
            return "0";
        }
        return String.valueOf(value.setScale(10, RoundingMode.HALF_UP));
    }

    /**
     * [物料除于数字]
     */
    private DataSet doDivideOnDigToMaterial(DataSet opDs, double opValue) {
        // Divides the renamed firstvalue by the literal. A zero literal sets every value to 0
        // instead of dividing, so 90 / 0 gives 0. No report entry is written for materials.
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,firstvalue / " + opValue
                            + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * [核算对象除于数字]
     */
    private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
        // Same per-row division for cost objects, so 90 / 3 gives 30. The full cost-object key
        // columns are kept so later operators can join the result.
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,firstvalue / " + opValue
                            + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,0 as value,billtypenum");
        }
        // Reports each divided row as its own bill entry, with the number layout.
        this.saveFormulaCalcReport(opResult, "/", true);
        return opResult;
    }

    /**
     * [成本中心除于数字]
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        // Cost center divided by a number, so firstvalue 90 / 3 gives 30 and a 0 divisor gives 0.
        // benefcostcenter is kept for later cost-object joins.
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg, costcenter, benefcostcenter,firstvalue / " + opValue
                            + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql(
                    "select id,billno,org, manuorg, costcenter, benefcostcenter,0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * [成本中心乘以数字]
     *
     * @param isReverse 数字是否在后面
     */
    private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        // The literal is concatenated into the SQL text as a double, so 2.5 becomes "2.5 *
        // firstvalue". isReverse picks firstvalue when the cost-center dataset was the renamed
        // left operand, and value when the number was on the left.
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue
                    + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue
                    + " * value as value,billtypenum";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }

    /**
     * [核算对象乘以数字]
     *
     * @param isReverse 数字是否在后面
     */
    private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {
        // Cost-object version of the number product; the same isReverse rule picks the column, and
        // all cost-object key columns are kept.
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
                    + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
                    + opValue + " * value as value,billtypenum";
        }
        DataSet opResult = opDs.executeSql(sql);
        // Lists the scaled rows as bill entries in the number layout.
        this.saveFormulaCalcReport(opResult, "*", true);
        return opResult;
    }

    /**
     * [物料乘以数字]
     *
     * @param isReverse 数字是否在后面
     */
    private DataSet doMulOnDigToMaterial(DataSet opDs, double opValue, boolean isReverse) {
        // Same column rule as for cost centers: isReverse reads firstvalue, otherwise value. The
        // selected columns include costcenter.
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, material,materialauxpty,configuredcode,tracknumber," + opValue
                    + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, material,materialauxpty,configuredcode,tracknumber," + opValue
                    + " * value as value,billtypenum";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }

    /**
     * [物料乘以物料]
     *
     * @param enableMulFactory 是否启用多工厂
     */
    private DataSet doMultiplyOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Inner join on the full material key, plus manuorg in multi-factory mode, so only
        // material rows present in both operands survive; a shared key with 4 and 2.5 gives 10.
        // Without multi-factory, manuorg is written as 0.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
                    .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "0L manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // The report is written from the joined rows while firid, secid and the source bill
        // columns still exist, before they are projected away.
        this.saveFormulaCalcReport(opResult, "*", false);
        // The result is reduced to the standard material layout, with id -1 and a blank billno and
        // billtypenum. Later report writers therefore skip it as a bill.
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象乘以核算对象]
     */
    private DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            // Cost objects are multiplied only where both operands share cost center and cost
            // object, and also manuorg in multi-factory mode. Unmatched rows on either side are
            // dropped.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [物料减去物料]
     */
    private DataSet doSubtractOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // The left join keeps every minuend row. A matched key gives firstvalue − value, so 10 − 4
        // = 6; an unmatched minuend row keeps firstvalue, so 7 stays 7. Rows that exist only in
        // the subtrahend are dropped.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material")
                    .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "0L manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "-", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象减去核算对象]
     */
    private DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Same subtraction rule as for materials, keyed on cost center and cost object, plus
        // manuorg when multi-factory is on.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "-", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [物料加法]
     */
    private DataSet doAddOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Addition acts like a full outer join built from two left joins. leftDs keeps every
        // second-operand row and rightDs every first-operand row, and each falls back to its own
        // value when the other side is missing.
        DataSet leftDs;
        DataSet rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "0L manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "0L manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Union of both halves, then distinct, which removes rows repeated across the halves.
        // Example: first A = 10 and second A = 5, B = 3 give A = 15 and B = 3; first-only keys
        // keep their firstvalue.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        this.saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象加法]
     */
    private DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Cost-object addition, keyed on cost center and cost object, plus manuorg when
        // multi-factory is on, with the same two-half union.
        DataSet leftDs;
        DataSet rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                            "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Merges both halves so cost objects found in only one operand still appear with their own
        // value.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        this.saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象乘以物料]
     */
    private DataSet doMulOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory, boolean isReverse) {
        // Value expression that multiplies the material driver value by the cost object's
        // firstvalue; a null product becomes 0.
        String value = "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value";
        // When material was the left operand, its dataset arrives second with firstvalue, while
        // the cost-object dataset still has value. Both are renamed to the layout the joins below
        // expect.
        if (isReverse) {
            firstDs = firstDs.select(
                    "id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
            secondDs = secondDs.select(
                    "id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,firstvalue as value,billtypenum");
        }
        // MfgfeeAllocHelper's allocation-mode flag decides how cost-object rows without a
        // cost-center match fall back to driver rows that carry no cost center.
        boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();
        DataSet opResult;
        if (enableMulFactory) {
            if (isNewAllocType) {
                // Driver rows with a null or 0 cost center act as fallbacks keyed on material
                // alone. When there are none, a single join on cost center plus the material key
                // is enough.
                DataSet notCostCenterDs = secondDs.copy().filter("costcenter is null or costcenter = 0");
                if (notCostCenterDs.isEmpty()) {
                    opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                            .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                } else {
                    // Direct matches on manuorg, cost center and the full material key.
                    DataSet costCenterResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                            .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                    // Left-joining the cost-object rows to the direct matches tags each row with
                    // diycostcenter. A null or 0 tag means the row found no direct match.
                    firstDs = firstDs.leftJoin(costCenterResult).on("manuorg", "manuorg").on("costcenter", "costcenter")
                            .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(firstDs.getRowMeta().getFieldNames(), new String[]{"costcenter as diycostcenter"})
                            .finish();
                    DataSet materialDealDs = firstDs.filter("diycostcenter is null or diycostcenter = 0");
                    // Unmatched cost-object rows are then paired with the cost-center-less driver
                    // rows on manuorg and the material key only. A cost object in center C with no
                    // driver row for C and this material therefore uses the center-0 row for the
                    // same material.
                    DataSet materialResult = materialDealDs.join(notCostCenterDs, JoinType.INNER).on("manuorg", "manuorg").on("material", "material")
                            .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                    // Union of direct and fallback matches. A cost-object row reaches the fallback
                    // only if it had no direct match.
                    opResult = costCenterResult.union(materialResult);
                }
            } else {
                // In the other mode the test is per cost center. A left join on cost center alone,
                // plus manuorg, tags whether the driver has any row for that center, and distinct
                // removes the duplicates that this join creates.
                DataSet dealDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                        .select(firstDs.getRowMeta().getFieldNames(), new String[]{"costcenter as diycostcenter"})
                        .finish().distinct();
                // Rows whose center appears among the driver rows join there on the full material
                // key. Rows whose center is absent fall back to driver rows without a cost center.
                // A center that has driver rows, but none for this material, gets no value.
                DataSet costCenterDealDs = dealDs.filter("diycostcenter is not null and diycostcenter != 0");
                DataSet materialDealDs = dealDs.filter("diycostcenter is null or diycostcenter = 0");
                DataSet costCenterResult = costCenterDealDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                        .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                        .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                        value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                        .finish();
                DataSet emptyCostCenterDiyDs = secondDs.filter("costcenter is null or costcenter = 0");
                DataSet materialResult = materialDealDs.join(emptyCostCenterDiyDs, JoinType.INNER).on("manuorg", "manuorg").on("material", "material")
                        .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                        .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                        value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                        .finish();
                opResult = costCenterResult.union(materialResult);
            }
        } else {
            // Same two modes without manuorg in the join keys; manuorg is written as 0.
            if (isNewAllocType) {
                DataSet notCostCenterDs = secondDs.copy().filter("costcenter is null or costcenter = 0");
                if (notCostCenterDs.isEmpty()) {
                    opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
                            .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "0L manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                } else {
                    DataSet costCenterResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
                            .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "0L manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                    firstDs = firstDs.leftJoin(costCenterResult).on("costcenter", "costcenter").on("material", "material")
                            .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(firstDs.getRowMeta().getFieldNames(), new String[]{"costcenter as diycostcenter"})
                            .finish();
                    DataSet materialDealDs = firstDs.filter("diycostcenter is null or diycostcenter = 0");
                    DataSet materialResult = materialDealDs.join(notCostCenterDs, JoinType.INNER).on("material", "material")
                            .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                            .select(new String[]{"org", "0L manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                            value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                    new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                            .finish();
                    opResult = costCenterResult.union(materialResult);
                }
            } else {
                // Tags each cost-object row by whether its cost center appears anywhere in the
                // material driver rows; distinct collapses the copies the one-key join produces.
                DataSet dealDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                        .select(firstDs.getRowMeta().getFieldNames(), new String[]{"costcenter as diycostcenter"})
                        .finish().distinct();
                DataSet costCenterDealDs = dealDs.filter("diycostcenter is not null and diycostcenter != 0");
                DataSet materialDealDs = dealDs.filter("diycostcenter is null or diycostcenter = 0");
                DataSet costCenterResult = costCenterDealDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
                        .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                        .select(new String[]{"org", "0L manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                        value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                        .finish();
                DataSet emptyCostCenterDiyDs = secondDs.filter("costcenter is null or costcenter = 0");
                DataSet materialResult = materialDealDs.join(emptyCostCenterDiyDs, JoinType.INNER).on("material", "material")
                        .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                        .select(new String[]{"org", "0L manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                        value, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                                new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                        .finish();
                opResult = costCenterResult.union(materialResult);
            }
        }
        // Reports every matched pair with both source bills and the product line, then normalises
        // the result to the cost-object layout with id -1.
        this.saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象乘以物料组]
     */
    private DataSet doMulOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isReverse) {
        // isReverse swaps the value and firstvalue column names when the material group was the
        // left operand.
        if (isReverse) {
            firstDs = firstDs.select(
                    "id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
            secondDs = secondDs.select(
                    "id,billno,org,costcenter,materialgroup,firstvalue as value,billtypenum");
        }
        DataSet opResult;
        if (isMatGroupCal) {
            // Apportioning mode. Each cost object's firstvalue is divided by the total for its
            // org, cost center and material group, and the group's driver value is multiplied by
            // that share. Example: cost objects X 30 and Y 70 in group G and center C, with driver
            // G at 500, get shares 0.3 and 0.7, giving 150 and 350.
            DataSet totalDs = firstDs.groupBy(new String[]{"org", "costcenter", "materialgroup"}).sum("firstvalue").finish();
            totalDs = totalDs.select("org,costcenter,materialgroup,firstvalue as totalvalue");
            // The join back to the totals matches only material group and cost center. A zero
            // total leaves the share at 0.
            firstDs = firstDs.join(totalDs, JoinType.INNER).on("materialgroup", "materialgroup").on("costcenter", "costcenter")
                    .select(new String[]{"id", "billno", "billtypenum", "org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                    "(case when (totalvalue != 0) and (firstvalue / totalvalue) != null then (firstvalue / totalvalue) else 0 end) as firstvalue",
                                    "firstvalue origfirstvalue", "totalvalue"})
                    .finish();
            // The left join by material group keeps cost objects that have no driver row; their
            // value becomes 0.
            opResult = firstDs.leftJoin(secondDs).on("materialgroup", "materialgroup")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                    "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value",
                                    "origfirstvalue", "totalvalue", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
            // The report entries include origfirstvalue and totalvalue to show how each share was
            // derived.
            this.saveMaterialGroupFormulaCalcReport(opResult, "*");
        } else {
            // Without apportioning, the raw firstvalue is multiplied by the group value, so 30 ×
            // 500 gives 15000.
            opResult = firstDs.leftJoin(secondDs).on("materialgroup", "materialgroup")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                    "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
            this.saveFormulaCalcReport(opResult, "*", false);
        }

        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象乘以成本中心]
     */
    private DataSet doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isReverse, boolean enableMulFactory) {
        String value = "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value";
        // isReverse is set when the cost center was the left operand. The cost-object dataset then
        // gets firstvalue and the cost-center dataset gets back value.
        if (isReverse) {
            firstDs = firstDs.executeSql(
                    "select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value as firstvalue,billtypenum");
            secondDs = secondDs.executeSql(
                    "select id,billno,org,manuorg,costcenter,benefcostcenter,firstvalue as value,billtypenum");
        }
        DataSet opResult;
        if (enableMulFactory) {
            // The cost object's costcenter is matched to the driver's benefcostcenter. A driver
            // row charged to a beneficiary center therefore multiplies every cost object in that
            // center; value 200 and firstvalue 3 give 600.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            // The same join without manuorg; cost objects in centers with no beneficiary driver
            // row are dropped by the inner join.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象除于物料]
     */
    private DataSet doDivOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean isReverse, boolean enableMulFactory) {
        // Division reuses multiplication: DIV_VALUE replaces the divisor's value with its
        // reciprocal. With isReverse the cost object is the divisor; otherwise the material is. So
        // 12 / 4 becomes 12 × 0.25 = 3, and a divisor of 0 yields 0.
        if (isReverse) {
            firstDs = firstDs.executeSql(
                    "select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
                            + DIV_VALUE + ",billtypenum");
        } else {
            secondDs = secondDs.executeSql(
                    "select id,billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber," + DIV_VALUE
                            + ",billtypenum");
        }
        // Passes isReverse on, so the multiplication helper restores the column names the same way
        // it does for a plain product.
        return this.doMulOnCostObjectToMaterial(firstDs, secondDs, enableMulFactory, isReverse);
    }

    /**
     * [核算对象除于物料组]
     */
    private DataSet doDivOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isReverse) {
        // Same reciprocal approach for material groups. The non-reverse projection keeps only id,
        // billno, org, materialgroup, billtypenum and the reciprocal value, which the group join
        // needs.
        if (isReverse) {
            firstDs = firstDs.executeSql(
                    "select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,billtypenum,"
                            + DIV_VALUE);
        } else {
            secondDs = secondDs.executeSql(
                    "select id,billno,org,materialgroup,billtypenum," + DIV_VALUE);
        }
        return this.doMulOnCostObjectToMaterialGroup(firstDs, secondDs, isReverse);
    }

    /**
     * [核算对象除于成本中心]
     */
    private DataSet doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Inverts the cost-center value and multiplies in the non-reverse layout, because the cost
        // object is already the left operand with firstvalue.
        secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,"
                + DIV_VALUE + ",billtypenum");
        return this.doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
    }

    /**
     * [成本中心除于核算对象]
     */
    private DataSet doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // The cost object is the divisor here, so its value is inverted. The pair is then passed
        // with isReverse true, because the cost center was the left operand and carries
        // firstvalue.
        secondDs = secondDs.executeSql(
                "select id,billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,"
                        + DIV_VALUE + ",billtypenum");
        return this.doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
    }

    /**
     * [物料除于物料]
     */
    private DataSet doDivisideOnMaterial(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Inner join on the full material key; FIRST_DIV_VALUE gives firstvalue / value, with 0
        // for a zero divisor.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("material", "material").on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material")
                    .on("materialauxpty", "materialauxpty").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber")
                    .select(new String[]{"org", "0L manuorg", "costcenter", "material", "materialauxpty", "configuredcode", "tracknumber", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "/", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,material,materialauxpty,configuredcode,tracknumber,value,'' billtypenum");
        return opResult;
    }

    /**
     * [核算对象除于核算对象]
     */
    private DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Division here uses totals, not single rows. Dividend and divisor are each summed per
        // cost center and cost object, and every joined row for that cost object gets the same
        // ratio of the two sums.
        String divValue = "(case when totalvalue != 0 and (totalfirstvalue / totalvalue) != null" + " then (totalfirstvalue / totalvalue) else 0 end) as value";
        DataSet opResult;
        if (enableMulFactory) {
            DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[]{"costcenter", "costObject"}).sum("firstvalue").finish();
            firstCostObjectGroupDs = firstCostObjectGroupDs.select("costcenter,costObject,firstvalue as totalfirstvalue");
            firstDs = firstDs.leftJoin(firstCostObjectGroupDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(firstDs.getRowMeta().getFieldNames(), new String[]{"totalfirstvalue"})
                    .finish();
            // In multi-factory mode the divisor totals are also split by manuorg, while the
            // dividend totals are not.
            DataSet costObjectGroupDs = secondDs.groupBy(new String[]{"manuorg", "costcenter", "costObject"}).sum("value").finish();
            costObjectGroupDs = costObjectGroupDs.select("manuorg,costcenter,costObject,value as totalvalue");
            secondDs = secondDs.leftJoin(costObjectGroupDs).on("manuorg", "manuorg").on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(secondDs.getRowMeta().getFieldNames(), new String[]{"totalvalue"})
                    .finish();
            // The join matches cost center and cost object only, so each dividend row pairs with
            // each divisor row. Dividend rows 6 and 4 (total 10) and divisor rows 2 and 3 (total
            // 5) give four rows valued 2.
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                    divValue, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            DataSet firstCostObjectGroupDs = firstDs.groupBy(new String[]{"costcenter", "costObject"}).sum("firstvalue").finish();
            firstCostObjectGroupDs = firstCostObjectGroupDs.select("costcenter,costObject,firstvalue as totalfirstvalue");
            firstDs = firstDs.leftJoin(firstCostObjectGroupDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(firstDs.getRowMeta().getFieldNames(), new String[]{"totalfirstvalue"})
                    .finish();
            DataSet costObjectGroupDs = secondDs.groupBy(new String[]{"costcenter", "costObject"}).sum("value").finish();
            costObjectGroupDs = costObjectGroupDs.select("costcenter,costObject,value as totalvalue");
            secondDs = secondDs.leftJoin(costObjectGroupDs).on("costcenter", "costcenter").on("costObject", "costObject")
                    .select(secondDs.getRowMeta().getFieldNames(), new String[]{"totalvalue"})
                    .finish();
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "configuredcode", "tracknumber",
                                    divValue, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // The dedicated report writer lists each bill once and adds one summary line per cost
        // object.
        this.saveDivFormulaCalcReport(opResult, "/");
        // distinct, applied after the source columns are dropped, collapses rows that differ only
        // in their divisor bill. The four rows in the example become one row per dividend row.
        opResult = opResult.select(
                        "-1L as id,'' billno,org,manuorg,costcenter,costobject,materialgroup,material,materialauxpty,configuredcode,tracknumber,value," +
                                "'' billtypenum")
                .distinct();
        return opResult;
    }

    /**
     * [成本中心减成本中心]
     */
    private DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Cost-center subtraction keyed on costcenter and benefcostcenter, plus manuorg when
        // multi-factory is on. Unmatched minuend rows keep firstvalue, and subtrahend-only rows
        // are dropped.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                            "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                            "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "-", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * [成本中心加成本中心]
     */
    private DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Cost-center addition uses the same two-half union as the material and cost-object
        // additions, keyed on costcenter and benefcostcenter.
        DataSet leftDs;
        DataSet rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue + value) != null then (firstvalue + value) else value end) as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                                    "(case when (firstvalue + value) != null then (firstvalue + value) else firstvalue end) as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // A beneficiary center found in only one operand keeps its own value; matched centers get
        // the sum.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        this.saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * [成本中心乘以成本中心]
     */
    private DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // The product is formed only where both operands share costcenter and benefcostcenter,
        // plus manuorg in multi-factory mode.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

    /**
     * [成本中心除于成本中心]
     */
    private DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        // Quotient for matching costcenter and benefcostcenter; a zero divisor gives 0, so 90 / 3
        // gives 30 and 90 / 0 gives 0.
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("manuorg", "manuorg").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE, "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        this.saveFormulaCalcReport(opResult, "/", false);
        opResult = opResult.select(
                "-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum");
        return opResult;
    }

}

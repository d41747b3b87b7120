package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.FormulaUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Cost-center twin of CostObjectCalculateFunction: evaluates the postfix formula of a complex cost
 * driver whose operands are all cost-center drivers, for the rows of one cost center. The rows
 * (costdriver, org, manuorg, costcenter, benefcostcenter, value) give each driver's value per
 * beneficiary cost center, keyed by benefcostcenter, and by manuorg as well with multiple
 * factories. Operands and operators follow the cost-center branches of the twin:
 * <ul>
 * <li>an all-digit token that is a cad_costdriver id is that driver's values in this cost center
 * (none when the driver has no rows here); another number is a constant;</li>
 * <li>driver + driver: every key of either side; a key missing on one side keeps the other side's value;</li>
 * <li>driver - driver: the keys of the left side; a key missing on the right keeps its left value;</li>
 * <li>driver * driver and driver / driver: the keys of both sides; a null product and a zero or
 * null divisor give 0;</li>
 * <li>driver * number, number * driver, driver / number: every value scaled; dividing by 0 gives 0;</li>
 * <li>any other combination (a number added to a driver, a number divided by a driver, two
 * numbers) has no branch in the twin and gives no values.</li>
 * </ul>
 * Only the last operator's result is emitted, one row per key in the input layout with org,
 * costcenter, benefcostcenter, manuorg (with multiple factories only) and value, a null value
 * written as 0. costdriver stays empty: the caller puts the complex driver's id there. A formula
 * without an operator emits nothing. For example, with driver 11 worth 30 and driver 12 worth 10
 * for beneficiary 501, "11 12 + 2 *" emits 80 for 501.
 */
public class CostCenterCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String OPERATOR = "+-*/()";

    private static final String COSTCENTER = "COSTCENTER";
    private static final String DIGITAL = "DIGITAL";

    /**
     * Quotients keep 34 significant digits; callers round when they allocate.
     */
    private static final MathContext DIVIDE_CONTEXT = MathContext.DECIMAL128;

    public RowMeta rowMeta;

    public Map<String, Object> paramMap;

    public CostCenterCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<String> postfixExp = (List<String>) this.paramMap.get("exp");
        // Unboxed: a missing enableMulFactory throws NullPointerException, as in the twin.
        boolean enableMulFactory = (Boolean) this.paramMap.get("enableMulFactory");

        int costDriverIndex = this.rowMeta.getFieldIndex("costdriver");
        int orgIndex = this.rowMeta.getFieldIndex("org");
        int manuOrgIndex = this.rowMeta.getFieldIndex("manuorg");
        int costCenterIndex = this.rowMeta.getFieldIndex("costcenter");
        int benefCostCenterIndex = this.rowMeta.getFieldIndex("benefcostcenter");
        int valueIndex = this.rowMeta.getFieldIndex("value");

        Object org = null;
        Object costCenter = null;
        // driver id -> (key -> value). Rows of one driver and key are summed.
        Map<Long, Map<List<Long>, BigDecimal>> driverValueMap = new HashMap<>(16);
        for (RowX row : rows) {
            if (org == null) {
                org = row.get(orgIndex);
                costCenter = row.get(costCenterIndex);
            }
            Long costDriver = row.getLong(costDriverIndex);
            List<Long> key = Arrays.asList(enableMulFactory ? row.getLong(manuOrgIndex) : Long.valueOf(0L),
                    row.getLong(benefCostCenterIndex));
            Map<List<Long>, BigDecimal> valueMap = driverValueMap.computeIfAbsent(costDriver, k -> new LinkedHashMap<>(16));
            BigDecimal value = row.getBigDecimal(valueIndex);
            if (valueMap.containsKey(key)) {
                value = add(valueMap.get(key), value);
            }
            valueMap.put(key, value);
        }

        Stack<Operand> opStack = new Stack<>();
        Map<String, Boolean> isCostDriverMap = new HashMap<>(16);
        Operand opResult = null;
        for (String token : postfixExp) {
            if (OPERATOR.indexOf(token) >= 0) {
                // The right operand is on top of the stack.
                Operand second = opStack.pop();
                Operand first = opStack.pop();
                opResult = calculate(token, first, second);
                opStack.push(opResult);
            } else {
                opStack.push(toOperand(token, driverValueMap, isCostDriverMap));
            }
        }
        if (opResult == null || !COSTCENTER.equals(opResult.type)) {
            return;
        }
        for (Map.Entry<List<Long>, BigDecimal> entry : opResult.values.entrySet()) {
            RowX targetRow = new RowX(this.rowMeta.getFieldCount());
            targetRow.set(orgIndex, org);
            if (enableMulFactory) {
                targetRow.set(manuOrgIndex, entry.getKey().get(0));
            }
            targetRow.set(costCenterIndex, costCenter);
            targetRow.set(benefCostCenterIndex, entry.getKey().get(1));
            targetRow.set(valueIndex, entry.getValue() == null ? BigDecimal.ZERO : entry.getValue());
            collector.collect(targetRow);
        }
    }

    private Operand toOperand(String token, Map<Long, Map<List<Long>, BigDecimal>> driverValueMap,
                              Map<String, Boolean> isCostDriverMap) {
        if (FormulaUtil.isInteger(token)) {
            boolean isCostDriver = isCostDriverMap.computeIfAbsent(token,
                    k -> QueryServiceHelper.exists("cad_costdriver", Long.parseLong(k)));
            if (isCostDriver) {
                Map<List<Long>, BigDecimal> values = driverValueMap.get(Long.parseLong(token));
                return Operand.ofCostCenter(values == null ? new LinkedHashMap<>(16) : new LinkedHashMap<>(values));
            }
        }
        if (isNumeric(token)) {
            return Operand.ofDigital(new BigDecimal(token));
        }
        return Operand.none();
    }

    private Operand calculate(String operator, Operand first, Operand second) {
        boolean isFirstCenter = COSTCENTER.equals(first.type);
        boolean isSecondCenter = COSTCENTER.equals(second.type);
        switch (operator) {
            case "+":
                if (isFirstCenter && isSecondCenter) {
                    return doAddOnCostCenter(first.values, second.values);
                }
                break;
            case "-":
                if (isFirstCenter && isSecondCenter) {
                    return doSubtractOnCostCenter(first.values, second.values);
                }
                break;
            case "*":
                if (isFirstCenter && isSecondCenter) {
                    return doMultiplyOnCostCenter(first.values, second.values);
                }
                if (isFirstCenter && DIGITAL.equals(second.type)) {
                    return doMultiplyOnDigToCostCenter(first.values, second.digital);
                }
                if (DIGITAL.equals(first.type) && isSecondCenter) {
                    return doMultiplyOnDigToCostCenter(second.values, first.digital);
                }
                break;
            case "/":
                if (isFirstCenter && isSecondCenter) {
                    return doDivideOnCostCenter(first.values, second.values);
                }
                if (isFirstCenter && DIGITAL.equals(second.type)) {
                    return doDivideOnDigToCostCenter(first.values, second.digital);
                }
                break;
            default:
                break;
        }
        return Operand.none();
    }

    private Operand doAddOnCostCenter(Map<List<Long>, BigDecimal> first, Map<List<Long>, BigDecimal> second) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : first.entrySet()) {
            // A key missing on the other side keeps its own value.
            result.put(entry.getKey(), second.containsKey(entry.getKey()) ? add(entry.getValue(), second.get(entry.getKey())) : entry.getValue());
        }
        for (List<Long> key : second.keySet()) {
            if (!first.containsKey(key)) {
                result.put(key, second.get(key));
            }
        }
        return Operand.ofCostCenter(result);
    }

    private Operand doSubtractOnCostCenter(Map<List<Long>, BigDecimal> first, Map<List<Long>, BigDecimal> second) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : first.entrySet()) {
            BigDecimal firstValue = entry.getValue();
            BigDecimal secondValue = second.get(entry.getKey());
            result.put(entry.getKey(), firstValue == null || secondValue == null ? firstValue : firstValue.subtract(secondValue));
        }
        return Operand.ofCostCenter(result);
    }

    private Operand doMultiplyOnCostCenter(Map<List<Long>, BigDecimal> first, Map<List<Long>, BigDecimal> second) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : first.entrySet()) {
            if (!second.containsKey(entry.getKey())) {
                continue;
            }
            BigDecimal firstValue = entry.getValue();
            BigDecimal secondValue = second.get(entry.getKey());
            result.put(entry.getKey(), firstValue == null || secondValue == null ? BigDecimal.ZERO : firstValue.multiply(secondValue));
        }
        return Operand.ofCostCenter(result);
    }

    private Operand doDivideOnCostCenter(Map<List<Long>, BigDecimal> first, Map<List<Long>, BigDecimal> second) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : first.entrySet()) {
            if (!second.containsKey(entry.getKey())) {
                continue;
            }
            BigDecimal firstValue = entry.getValue();
            BigDecimal secondValue = second.get(entry.getKey());
            boolean isZero = firstValue == null || secondValue == null || secondValue.compareTo(BigDecimal.ZERO) == 0;
            result.put(entry.getKey(), isZero ? BigDecimal.ZERO : firstValue.divide(secondValue, DIVIDE_CONTEXT));
        }
        return Operand.ofCostCenter(result);
    }

    private Operand doMultiplyOnDigToCostCenter(Map<List<Long>, BigDecimal> values, BigDecimal opValue) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : opValue.multiply(entry.getValue()));
        }
        return Operand.ofCostCenter(result);
    }

    private Operand doDivideOnDigToCostCenter(Map<List<Long>, BigDecimal> values, BigDecimal opValue) {
        Map<List<Long>, BigDecimal> result = new LinkedHashMap<>(16);
        for (Map.Entry<List<Long>, BigDecimal> entry : values.entrySet()) {
            BigDecimal value = entry.getValue();
            if (opValue.compareTo(BigDecimal.ZERO) == 0) {
                value = BigDecimal.ZERO;
            } else if (value != null) {
                value = value.divide(opValue, DIVIDE_CONTEXT);
            }
            result.put(entry.getKey(), value);
        }
        return Operand.ofCostCenter(result);
    }

    private BigDecimal add(BigDecimal first, BigDecimal second) {
        return first == null || second == null ? null : first.add(second);
    }

    /**
     * [判断是否数字]
     */
    private boolean isNumeric(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // 整数或者小数都可
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * One stack entry: a cost-center driver's values by key, a constant, or nothing usable.
     */
    private static class Operand {
        private String type;
        private Map<List<Long>, BigDecimal> values;
        private BigDecimal digital;

        private static Operand ofCostCenter(Map<List<Long>, BigDecimal> values) {
            Operand operand = new Operand();
            operand.type = COSTCENTER;
            operand.values = values;
            return operand;
        }

        private static Operand ofDigital(BigDecimal digital) {
            Operand operand = new Operand();
            operand.type = DIGITAL;
            operand.digital = digital;
            return operand;
        }

        private static Operand none() {
            Operand operand = new Operand();
            operand.type = "";
            return operand;
        }
    }
}

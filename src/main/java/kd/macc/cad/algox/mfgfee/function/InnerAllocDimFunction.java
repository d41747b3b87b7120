package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * Applies the allocation dimensions of the cost-object allocation standard to the rows of one
 * benefiting cost center and cost driver. Each input row pairs a cost-center allocation bill with
 * one candidate cost object: the bill's own columns first, then, from the column "unit" on, the
 * standard and cost-object columns that the joins in InnerAlloc appended, the cost object's
 * dimension values carrying the prefix "costobject" (costobjectproject for project).
 * <p>
 * The dimensions are looked up in allocDimMap under "benefcostcenter@costdriver", a
 * comma-separated list whose columns InnerAlloc selects.
 * A row is then kept only when the cost object matches the bill in every dimension. A bill that
 * keeps no cost object at all is emitted once with the standard and cost-object columns emptied,
 * so InnerAlloc reports it as having no matching standard. Groups without such dimensions, and rows
 * that had no standard in the first place, pass unchanged. Rows keep their input order and layout.
 */
public class InnerAllocDimFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String COSTOBJECT_DIM_PRE = "costobject";

    private RowMeta rowMeta;

    private Map<String, String> allocDimMap;

    public InnerAllocDimFunction(RowMeta rowMeta, Map<String, String> allocDimMap) {
        this.rowMeta = rowMeta;
        this.allocDimMap = allocDimMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int benefCostCenterIndex = rowMeta.getFieldIndex("benefcostcenter");
        int costDriverIndex = rowMeta.getFieldIndex("costdriver");
        int costObjectIndex = rowMeta.getFieldIndex(COSTOBJECT_DIM_PRE);
        int billIdIndex = rowMeta.getFieldIndex("id");

        String[] allocDims = null;
        // Rows of each bill, in input order; a bill is kept if at least one of its rows survives.
        Map<Object, List<RowX>> billRowsMap = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            if (allocDims == null) {
                allocDims = getAllocDims(row.getLong(benefCostCenterIndex), row.getLong(costDriverIndex));
            }
            billRowsMap.computeIfAbsent(row.get(billIdIndex), k -> new ArrayList<>(16)).add(row);
        }
        if (allocDims == null || allocDims.length == 0) {
            for (List<RowX> billRows : billRowsMap.values()) {
                for (RowX row : billRows) {
                    collector.collect(row);
                }
            }
            return;
        }

        for (List<RowX> billRows : billRowsMap.values()) {
            boolean isKept = false;
            for (RowX row : billRows) {
                if (row.get(costObjectIndex) == null || isDimMatched(row, allocDims)) {
                    collector.collect(row);
                    isKept = true;
                }
            }
            if (!isKept) {
                collector.collect(toNoStandardRow(billRows.get(0)));
            }
        }
    }

    private String[] getAllocDims(Long benefCostCenter, Long costDriver) {
        String allocDim = allocDimMap == null ? null : allocDimMap.get(benefCostCenter + "@" + costDriver);
        if (CadEmptyUtils.isEmpty(allocDim)) {
            return new String[0];
        }
        List<String> dims = new ArrayList<>(6);
        for (String dim : allocDim.split(",")) {
            if (!CadEmptyUtils.isEmpty(dim)) {
                dims.add(dim);
            }
        }
        return dims.toArray(new String[0]);
    }

    /**
     * The bill's dimension value must equal the cost object's. Numbers compare by value, so a
     * Long 5 matches an Integer 5; two nulls match.
     */
    private boolean isDimMatched(RowX row, String[] allocDims) {
        for (String dim : allocDims) {
            Object billValue = row.get(rowMeta.getFieldIndex(dim));
            Object costObjectValue = row.get(rowMeta.getFieldIndex(COSTOBJECT_DIM_PRE + dim));
            if (!isSameValue(billValue, costObjectValue)) {
                return false;
            }
        }
        return true;
    }

    private boolean isSameValue(Object first, Object second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first instanceof Number && second instanceof Number) {
            return new BigDecimal(first.toString()).compareTo(new BigDecimal(second.toString())) == 0;
        }
        return first.toString().trim().equals(second.toString().trim());
    }

    /**
     * The bill's own columns stay; the standard and cost-object columns, which start at "unit",
     * are emptied.
     */
    private RowX toNoStandardRow(RowX row) {
        RowX targetRow = row.copy();
        for (int i = rowMeta.getFieldIndex("unit"); i < rowMeta.getFieldCount(); i++) {
            targetRow.set(i, null);
        }
        return targetRow;
    }
}

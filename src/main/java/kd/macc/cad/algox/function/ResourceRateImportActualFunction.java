/*
 * Averages actual rates per group as the fee variant does, but emits at most one row per work
 * center and resource pair. reduce sums actualrate over all rows and divides by the count of
 * distinct periods, then checks the first row's workcenter@resource key against existRes. A group
 * whose key is already listed is dropped. Otherwise the averaged row is emitted and the key is
 * added, so a later group for the same pair is also dropped.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 资源费率导入：按期间平均实际费率，已存在的工作中心与资源组合跳过
 */
public class ResourceRateImportActualFunction extends GroupReduceFunction {

    public RowMeta rowMeta;
    public Long costType;
    public List<String> existRes;  // workcenter@resource

    public ResourceRateImportActualFunction( RowMeta rowMeta,
                                             Long costType,
                                             List<String> existRes ){
        this.rowMeta = rowMeta;
        this.costType = costType;
        this.existRes = existRes;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        Set<Long> periods = new HashSet<>(10);
        RowX rowX = null;
        // Totals are gathered before the existence check, so skipped groups still iterate all
        // their rows.
        for( RowX row : rows ){
            if( rowX == null ){
                rowX = row;
            }
            periods.add(row.getLong(rowMeta.getFieldIndex("period")));
            totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("actualrate")));
        }

        if( rowX == null ){
            return;
        }

        Long workCenterId = rowX.getLong(rowMeta.getFieldIndex("workcenter"));
        Long resourceId = rowX.getLong(rowMeta.getFieldIndex("resource"));
        String resStr = workCenterId + "@" + resourceId;
        // Only the first row's pair is checked, on the assumption that a group holds a single work
        // center and resource.
        if( existRes.contains(resStr) ){
            return;
        }

        // Example: total 45 over 3 distinct periods gives 15.0000000000, scale 10, rounding mode 4
        // (half up).
        BigDecimal actualRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);
        RowX colRow = new RowX( 6 );
        colRow.set(0, rowX.getLong(rowMeta.getFieldIndex("resource")) );
        colRow.set(1, rowX.getLong( rowMeta.getFieldIndex("currency")) );
        colRow.set(2, rowX.getLong( rowMeta.getFieldIndex("workcenter")) );
        colRow.set(3, rowX.getLong( rowMeta.getFieldIndex("element") ));
        colRow.set(4, rowX.getLong(rowMeta.getFieldIndex("subelement")));
        colRow.set(5, actualRate);
        collector.collect(colRow);
        // Added only after a successful emit, so this instance's shared list also blocks repeat
        // pairs within the same run.
        existRes.add(resStr);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Unlike the fee variant, the output columns keep the element, subelement and actualrate
        // names.
        return new RowMeta(new Field[]{
            new Field("resource", DataType.LongType),
            new Field("currency", DataType.LongType),
            new Field("workcenter", DataType.LongType),
            new Field("element", DataType.LongType),
            new Field("subelement", DataType.LongType),
            new Field("actualrate", DataType.BigDecimalType)
        });
    }


}

/*
 * Turns actual-rate rows into one averaged rate row per group. reduce sums actualrate over all
 * rows in the group and divides by the number of distinct periods seen, not by the row count.
 * Resource, currency, work center, element and subelement are copied from the first row. Output
 * columns use the attaelement, attasubelement and attaqty names.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 资源费率导入：按期间平均实际费率
 */
public class ResourceRateImportActualFeeFunction extends GroupReduceFunction {

    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)} );
    public RowMeta rowMeta;
    public Long costType;

    public ResourceRateImportActualFeeFunction( RowMeta rowMeta, Long costType ){
        this.rowMeta = rowMeta;
        this.costType = costType;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Distinct period ids form the divisor; several rows in one period count once.
        Set<Long> periods = new HashSet<>(10);
        RowX rowX = null;
        for( RowX row : rows ){
            // The first row supplies the dimension values copied into the output.
            if( rowX == null ){
                rowX = row;
            }
            periods.add(row.getLong(rowMeta.getFieldIndex("period")));
            totalAmount = totalAmount.add(row.getBigDecimal(rowMeta.getFieldIndex("actualrate")));
        }
        // An empty group yields no output, which also avoids dividing by zero.
        if( rowX == null ){
            return;
        }
        // Scale 10 with rounding mode 4 (half up). Example: rates 10 and 20 in period P1 plus 30
        // in P2 give a total of 60 over 2 periods, so 30.0000000000.
        BigDecimal actualRate = totalAmount.divide(new BigDecimal(periods.size()), 10, 4);
        RowX colRow = new RowX( 6 );
        colRow.set(0, rowX.getLong(rowMeta.getFieldIndex("resource")) );
        colRow.set(1, rowX.getLong( rowMeta.getFieldIndex("currency")) );
        colRow.set(2, rowX.getLong( rowMeta.getFieldIndex("workcenter")) );
        colRow.set(3, rowX.getLong( rowMeta.getFieldIndex("element") ));
        colRow.set(4, rowX.getLong(rowMeta.getFieldIndex("subelement")));
        colRow.set(5, actualRate);
        collector.collect(colRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // A new metadata object on every call; column order must match the indexes set in reduce.
        return new RowMeta(new Field[]{
            new Field("resource", DataType.LongType),
            new Field("currency", DataType.LongType),
            new Field("workcenter", DataType.LongType),
            new Field("attaelement", DataType.LongType),
            new Field("attasubelement", DataType.LongType),
            new Field("attaqty", DataType.BigDecimalType)
        });
    }
}

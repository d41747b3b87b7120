/*
 * Attaches planned element and subelement rates as entry lines to resource rate bills that already
 * exist. For each row, updateResourceBill loads the bills matching cost type, plan scheme,
 * resource, work center, price rule and the row period's start date. It appends one entry to each
 * bill found and saves them. Rows with no matching bill are skipped, and reduce emits a single
 * marker row per group.
 */
package kd.macc.cad.algox.function;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划发布资源单据
 */
public class PlanResourceRatePublishMfgFunction extends GroupReduceFunction {


    /**
     * One integer column; each group produces exactly one row with value 1, whether or not any
     * bill was updated.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});

    public RowMeta rowMeta;
    public Long costType;
    public Long planSchemeId;
    public Map<Long, Date[]> periodDateMap;

    public PlanResourceRatePublishMfgFunction(RowMeta rowMeta, Long costType, Long planSchemeId,
                                              Map<Long, Date[]> periodDateMap) {
        this.rowMeta = rowMeta;
        this.costType = costType;
        this.planSchemeId = planSchemeId;
        this.periodDateMap = periodDateMap;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for(RowX row : rows){
            // calcruleid is unboxed into a primitive long parameter, so each row needs a non-null
            // value there.
            updateResourceBill(row, row.getLong(rowMeta.getFieldIndex("calcruleid")) );
        }
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        collector.collect( colRow );
    }

    private void updateResourceBill( RowX row, long calcRuleId ){
        Long resourceId = row.getLong(rowMeta.getFieldIndex("resource"));
        Long workCenterId = row.getLong(rowMeta.getFieldIndex("workcenter"));
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("planscheme", "=", planSchemeId);
        filter.and("resource", "=", resourceId);
        filter.and("workcenter", "=", workCenterId);
        filter.and("pricerule", "=", calcRuleId );
        // Element 0 of the period's date array is the effective date a matching bill must have,
        // the same value used when such bills are created from a period.
        Date effectDate = periodDateMap.get(row.getLong( rowMeta.getFieldIndex("period") ))[0];
        filter.and("effectdate", "=", effectDate);
        DynamicObject[] resRates = BusinessDataServiceHelper.load("cad_resourcerate",
                "id,entryentity.attaelement,entryentity.attasubelement,entryentity.attaqty",
                new QFilter[]{filter});

        if( CadEmptyUtils.isEmpty(resRates) ){
            return;
        }
        for( DynamicObject resRate : resRates ) {
            DynamicObjectCollection entryEntity = resRate.getDynamicObjectCollection("entryentity");
            // Each row appends a new entry and never replaces an existing one, so processing the
            // same row twice adds duplicate entries.
            DynamicObject entry = entryEntity.addNew();
            entry.set("attaelement", row.getLong(rowMeta.getFieldIndex("element")));
            entry.set("attasubelement", row.getLong(rowMeta.getFieldIndex("subelement")));
            entry.set("attaqty", row.getBigDecimal( rowMeta.getFieldIndex("planrate") ));
        }
        // All bills matched for this row are saved in one call after their entries are appended.
        SaveServiceHelper.save(resRates);
    }


    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}

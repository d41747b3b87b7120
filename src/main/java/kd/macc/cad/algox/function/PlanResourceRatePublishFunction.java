/*
 * Publishes planned resource rates as new cad_resourcerate bills, one per work center, resource
 * and period row, and links each bill's validity window to its neighbours. Rows arrive grouped,
 * and reduce builds that group's ascending period list from groupPeriodMap once. It then calls
 * instanceResourceBill per row; that method skips keys already in existRes, fills and saves the
 * bill, and records the key. keepDateContinuous picks the expiry date by where the row's period
 * sits in the list, and may shorten the latest earlier bill. The shared existRes list is read and
 * extended across groups, so a key is published at most once per instance.
 */
package kd.macc.cad.algox.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class PlanResourceRatePublishFunction extends GroupReduceFunction {

    /**
     * Single integer column; every emitted row carries 1, so the output row count equals the
     * number of bills created.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});

    public RowMeta rowMeta;
    public Long costType;
    /**
     * Keys of the form workcenter@resource@period that already have a bill; instanceResourceBill
     * adds each key it saves, so this list is mutated during the run.
     */
    public List<String> existRes;
    public Long planSchemeId;
    /**
     * Maps a workcenter@resource key to the period ids being published for that pair; reduce looks
     * up the first row's key here.
     */
    public Map<String, HashSet<Long>> groupPeriodMap;
    /**
     * Maps a period id to a date array whose element 0 is used as that period's effective (start)
     * date in every lookup below.
     */
    public Map<Long, Date[]> periodDateMap;

    public PlanResourceRatePublishFunction(RowMeta rowMeta, Long costType, List<String> existRes,
                                           Long planSchemeId, Map<String, HashSet<Long>> groupPeriodMap,
                                           Map<Long, Date[]> periodDateMap) {
        this.rowMeta = rowMeta;
        this.costType = costType;
        this.existRes = existRes;
        this.planSchemeId = planSchemeId;
        this.groupPeriodMap = groupPeriodMap;
        this.periodDateMap = periodDateMap;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Built from the first row only, on the assumption that all rows in a group share the same
        // work center and resource.
        List<Long> periodIdList = null;
        for(RowX row : rows){
            if( periodIdList == null ){
                Long workCenterId = row.getLong(rowMeta.getFieldIndex("workcenter"));
                Long resourceId = row.getLong(rowMeta.getFieldIndex("resource"));
                String key = workCenterId + "@" + resourceId;
                Set<Long> periodIdSet = groupPeriodMap.get(key);
                periodIdList = new ArrayList<>(periodIdSet);
                // Ascending order matters: keepDateContinuous treats index 0 as the first period,
                // the last index as the last, and scans forward for the next larger id.
                periodIdList.sort(Long::compareTo);
            }
            // One output row per bill actually saved; rows skipped as duplicates emit nothing.
            if( instanceResourceBill(row, periodIdList) ) {
                RowX colRow = new RowX(1);
                colRow.set(0, 1);
                collector.collect(colRow);
            }
        }
    }

    private boolean instanceResourceBill(RowX row, List<Long> periodIdList){
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();

        Long workCenterId = row.getLong(rowMeta.getFieldIndex("workcenter"));
        Long resourceId = row.getLong(rowMeta.getFieldIndex("resource"));
        Long periodId = row.getLong(rowMeta.getFieldIndex("period"));
        // The duplicate key includes the period, unlike the grouping key in reduce, so each period
        // of a pair gets its own bill.
        String resStr = workCenterId + "@" + resourceId + "@" + periodId;
        if( existRes.contains(resStr) ){
            return false;
        }

        DynamicObject resource = BusinessDataServiceHelper.newDynamicObject("cad_resourcerate");
        // Requests one number from the coding rule for the login org; if none comes back, a
        // generated string id is used as the bill number instead.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_resourcerate", resource,
                RequestContext.get().getLoginOrg(), 1);
        resource.set("costtype", costType);
        if (batchNumber != null && batchNumber.length > 0) {
            resource.set("billno", batchNumber[0]);
        } else {
            resource.set("billno", ID.genStringId());
        }

        // The new bill takes effect on the start date of its own period.
        Date effectDate = periodDateMap.get(row.getLong( rowMeta.getFieldIndex("period") ))[0];
        resource.set("currency", row.getLong( rowMeta.getFieldIndex("currency")));
        resource.set("planscheme", planSchemeId);
        resource.set("datasrc", "planrate");
        resource.set("effectdate", effectDate);
        // Runs before this bill is saved, so the neighbour queries inside cannot match the bill
        // being built; it may set expdate and update one older bill.
        keepDateContinuous(resource, row, userId, periodIdList);
        resource.set("workcenter", workCenterId);
        resource.set("resource", resourceId);
        resource.set("element", row.getLong( rowMeta.getFieldIndex("element")) );
        resource.set("subelement", row.getLong( rowMeta.getFieldIndex("subelement")));
        resource.set("calcbasis", "001");
        resource.set("resourceunit", TimeConverter.MINUTE);
        resource.set("qty", row.getBigDecimal( rowMeta.getFieldIndex("planrate") ));
        resource.set("pricerule", row.getLong( rowMeta.getFieldIndex("calcruleid")));
        // Saved directly in status C with creator, modifier and auditor all set to the current
        // user and time.
        resource.set("billstatus", "C");
        resource.set("createtime", date);
        resource.set("modifytime", date);
        resource.set("auditdate", date);

        resource.set("creator", userId);
        resource.set("creator_id", userId);
        resource.set("modifier", userId);
        resource.set("modifier_id", userId);
        resource.set("auditor", userId);
        resource.set("auditor_id", userId);
        // Bills are saved one at a time, so each row costs a save plus up to two neighbour
        // queries.
        SaveServiceHelper.save(new DynamicObject[]{resource});

        // Recording the key only after a successful save means a later row with the same key in
        // this run returns false.
        existRes.add(resStr);
        return true;
    }

    /**
     * 保证日期连续性
     * @param resource
     * @param row
     * @param loginUserId
     * @param periodIdList
     */
    private void keepDateContinuous(DynamicObject resource, RowX row,
                                    Long loginUserId, List<Long> periodIdList) {
        // With no periods, expdate is left unset on the new bill.
        if( periodIdList == null || periodIdList.size() <= 0  ){
            return;
        }

        if( periodIdList.size() == 1 ){  // 只有一个期间，比较，失效新旧单据；
            invalidateBillBeforePeriod( loginUserId, periodIdList.get(0),
                    row.getLong(rowMeta.getFieldIndex("workcenter")),
                    row.getLong(rowMeta.getFieldIndex("calcruleid")),
                    row.getLong(rowMeta.getFieldIndex("resource")),
                    row.getLong(rowMeta.getFieldIndex("element")),
                    row.getLong(rowMeta.getFieldIndex("subelement")) );
            // The expiry comes from the earliest existing bill that starts after this period, so
            // the new bill ends where that one begins.
            Date expDate = invalidateBillAfterPeriod( periodIdList.get(0),
                    row.getLong(rowMeta.getFieldIndex("workcenter")),
                    row.getLong(rowMeta.getFieldIndex("calcruleid")),
                    row.getLong(rowMeta.getFieldIndex("resource")),
                    row.getLong(rowMeta.getFieldIndex("element")),
                    row.getLong(rowMeta.getFieldIndex("subelement")) );
            if( expDate == null ){
                // No later bill exists, so the default expiry date is used.
                expDate = DateUtils.getDeFaultExpDate();
            }
            resource.set("expdate", expDate);
        } else{  // 有多个期间；
            // Example: list [101, 102, 103]. A row for 102 lands here and expires at the start of
            // 103. A row for 101 takes the first-period branch, and one for 103 takes the
            // last-period branch. A period missing from the list also lands here.
            if( !Objects.equals(row.getLong( rowMeta.getFieldIndex("period")), periodIdList.get(0)) &&
                !Objects.equals(row.getLong( rowMeta.getFieldIndex("period")), periodIdList.get(periodIdList.size()-1)) ){
                // 在中间期间
                Long currentPeriodId = row.getLong(rowMeta.getFieldIndex("period"));
                Long nextPeriodId = null;
                // First id larger than the current one in the sorted list; the list is ascending,
                // so this is the immediate successor.
                for( int i = 0; i < periodIdList.size() ; i ++ ){
                    if( periodIdList.get(i) > currentPeriodId ){
                        nextPeriodId = periodIdList.get(i);
                        break;
                    }
                }
                // If no larger id exists, expdate stays unset.
                if( nextPeriodId != null ) {
                    resource.set("expdate", periodDateMap.get(nextPeriodId)[0]);
                }
                return;
            }

            // First period of several: close the older bill, then expire at the next listed period
            // rather than querying later bills, because this run will create the following
            // period's bill.
            if( Objects.equals(row.getLong( rowMeta.getFieldIndex("period")), periodIdList.get(0)) ){
                invalidateBillBeforePeriod( loginUserId, periodIdList.get(0),
                        row.getLong(rowMeta.getFieldIndex("workcenter")),
                        row.getLong(rowMeta.getFieldIndex("calcruleid")),
                        row.getLong(rowMeta.getFieldIndex("resource")),
                        row.getLong(rowMeta.getFieldIndex("element")),
                        row.getLong(rowMeta.getFieldIndex("subelement")) );
                Long currentPeriodId = row.getLong(rowMeta.getFieldIndex("period"));
                Long nextPeriodId = null;
                for( int i = 0; i < periodIdList.size() ; i ++ ){
                    if( periodIdList.get(i) > currentPeriodId ){
                        nextPeriodId = periodIdList.get(i);
                        break;
                    }
                }
                if( nextPeriodId != null ) {
                    resource.set("expdate", periodDateMap.get(nextPeriodId)[0]);
                }
                return;
            }

            // Last period of several: no earlier bill is shortened, since the preceding listed
            // period's bill already covers up to this start date.
            if( Objects.equals(row.getLong( rowMeta.getFieldIndex("period")), periodIdList.get(periodIdList.size()-1)) ){
                Date expDate = invalidateBillAfterPeriod( periodIdList.get(periodIdList.size()-1),
                        row.getLong(rowMeta.getFieldIndex("workcenter")),
                        row.getLong(rowMeta.getFieldIndex("calcruleid")),
                        row.getLong(rowMeta.getFieldIndex("resource")),
                        row.getLong(rowMeta.getFieldIndex("element")),
                        row.getLong(rowMeta.getFieldIndex("subelement")) );
                if( expDate == null ){
                    expDate = DateUtils.getDeFaultExpDate();
                }
                resource.set("expdate", expDate);
            }
        }
    }

    /**
     * 失效比较期间之前的单据
     * @param loginUserId
     * @param periodId
     * @param workCenter
     * @param calcRuleId
     * @param resource
     * @param element
     * @param subElement
     */
    private void invalidateBillBeforePeriod( Long loginUserId, Long periodId,
                                             Long workCenter, Long calcRuleId, Long resource,
                                             Long element, Long subElement ){
        Date date = TimeServiceHelper.now();
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("effectdate", "<", periodDateMap.get(periodId)[0]);
        filter.and("workcenter", "=", workCenter);
        filter.and("pricerule", "=", calcRuleId);
        filter.and("resource", "=", resource);
        filter.and("element", "=", element);
        filter.and("subelement", "=", subElement);
        // Sorted by effectdate descending with a limit of 1, so only the most recent earlier bill
        // for the same cost type, work center, price rule, resource, element and subelement is
        // shortened.
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_resourcerate",
                "modifier,modifytime,expdate", new QFilter[]{filter}, "effectdate desc", 1 );
        if( CadEmptyUtils.isEmpty(load) ){
            return;
        }
        for( DynamicObject object : load ){
            object.set("modifier", loginUserId);
            object.set("modifier_id", loginUserId);
            object.set("modifytime", date);
            // The older bill now expires exactly on the start date of the new bill's period,
            // leaving no gap or overlap.
            object.set("expdate", periodDateMap.get(periodId)[0]);
            SaveServiceHelper.update( object );
        }
    }

    /**
     * 查询在比较期间之后是否有单据，用于确定失效日期
     * @param periodId
     * @param workCenter
     * @param calcRuleId
     * @param resource
     * @param element
     * @param subElement
     * @return
     */
    private Date invalidateBillAfterPeriod(Long periodId, Long workCenter, Long calcRuleId, Long resource,
                                             Long element, Long subElement ){
        Date date = null;
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("effectdate", ">", periodDateMap.get(periodId)[0]);
        filter.and("workcenter", "=", workCenter);
        filter.and("pricerule", "=", calcRuleId);
        filter.and("resource", "=", resource);
        filter.and("element", "=", element);
        filter.and("subelement", "=", subElement);
        // Ascending with limit 1 returns the earliest bill starting strictly after this period's
        // start date; null is returned when none exists.
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_resourcerate",
                "id,effectdate", new QFilter[]{filter}, "effectdate asc", 1 );
        if( load != null && load.length > 0 ){
            date = load[0].getDate("effectdate");
        }
        return date;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}

/*
 * Saves one group of track standard-cost calculation rows to the cal database. reduce first sets
 * each row's price to its stdprice divided by its qty. It then turns each row into a parent entry
 * record and a detail record, keeping at most one parent record per entry id. The records collect
 * in two lists, and savePartDatas writes a list with a batch insert whenever it grows past 5000;
 * whatever is left is inserted after the loop. Every insert runs under a sharding hint keyed by
 * the cost type and calculation date passed to the constructor.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Holds only the values given to its constructor; reduce keeps its lists and id set local, so no
 * state carries from one group to the next.
 */
public class SaveTrackStdCalcResultFunction extends GroupReduceFunction {
    /**
     * Together with calcDate, used only as the sharding hint condition for every insert.
     */
    private Long costTypeId;
    private Date calcDate;
    /**
     * Scale of the derived price, rounded HALF_UP.
     */
    private int pricePrecision;
    /**
     * Field layout of the incoming rows, used to look up column indexes by name and returned
     * unchanged as the result layout.
     */
    private RowMeta rowMeta;

    public SaveTrackStdCalcResultFunction(RowMeta rowMeta, Long costTypeId, int pricePrecision, Date calcDate) {
        this.costTypeId = costTypeId;
        this.calcDate = calcDate;
        this.pricePrecision = pricePrecision;
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        List<RowX> targetRows = new ArrayList<>(10);
        // Indexes are resolved once per group by name from rowMeta and reused for every row.
        int pidIndex = rowMeta.getFieldIndex("pid");
        int idIndex = rowMeta.getFieldIndex("id");
        int entrymaterialIndex = rowMeta.getFieldIndex("entrymaterial1");
        int entrymatversIndex = rowMeta.getFieldIndex("entrymatvers1");
        int entryauxpropertyIndex = rowMeta.getFieldIndex("entryauxproperty1");
        int entryconfiguredcodeIndex = rowMeta.getFieldIndex("entryconfiguredcode1");
        int entrytracknumberIndex = rowMeta.getFieldIndex("entrytracknumber1");
        int entryprojectIndex = rowMeta.getFieldIndex("entryproject1");
        int entrylotIndex = rowMeta.getFieldIndex("entrylot1");
        int entrykeycolIndex = rowMeta.getFieldIndex("entrykeycol1");
        int entrykeycolidIndex = rowMeta.getFieldIndex("entrykeycolid1");
        int entrybomidIndex = rowMeta.getFieldIndex("entrybomid1");
        int entryprocessrouteidIndex = rowMeta.getFieldIndex("entryprocessrouteid1");
        int entryrootnodeIndex = rowMeta.getFieldIndex("entryrootnode1");
        int entrytreepathIndex = rowMeta.getFieldIndex("entrytreepath1");
        int entryisleafIndex = rowMeta.getFieldIndex("entryisleaf1");
        int entryismaindataIndex = rowMeta.getFieldIndex("entryismaindata1");
        int entryiscalccurlevelIndex = rowMeta.getFieldIndex("entryiscalccurlevel1");
        int entrylevelIndex = rowMeta.getFieldIndex("entrylevel1");
        int entrymaterialattrIndex = rowMeta.getFieldIndex("entrymaterialattr1");
        int entrystdqtyIndex = rowMeta.getFieldIndex("entrystdqty1");
        int resourceIndex = rowMeta.getFieldIndex("resource1");
        int elementIndex = rowMeta.getFieldIndex("element1");
        int subelementIndex = rowMeta.getFieldIndex("subelement1");
        int qtyIndex = rowMeta.getFieldIndex("qty1");
        int priceIndex = rowMeta.getFieldIndex("price1");
        int stdpriceIndex = rowMeta.getFieldIndex("stdprice1");
        int submaterialIndex = rowMeta.getFieldIndex("submaterial1");
        int submatversIndex = rowMeta.getFieldIndex("submatvers1");
        int subauxpropertyIndex = rowMeta.getFieldIndex("subauxproperty1");
        int sublotIndex = rowMeta.getFieldIndex("sublot1");
        int subconfiguredcodeIndex = rowMeta.getFieldIndex("subconfiguredcode1");
        int subtracknumberIndex = rowMeta.getFieldIndex("subtracknumber1");
        int subprojectIndex = rowMeta.getFieldIndex("subproject1");
        int subkeycolIndex = rowMeta.getFieldIndex("subkeycol1");
        int subkeycolidIndex = rowMeta.getFieldIndex("subkeycolid1");
        int operationIndex = rowMeta.getFieldIndex("operation1");
        int operationdescIndex = rowMeta.getFieldIndex("operationdesc1");
        int workcenterIndex = rowMeta.getFieldIndex("workcenter1");
        int activityIndex = rowMeta.getFieldIndex("activity1");
        int calcbasisIndex = rowMeta.getFieldIndex("calcbasis1");
        int resourcetypeIndex = rowMeta.getFieldIndex("resourcetype1");
        int datatypeIndex = rowMeta.getFieldIndex("datatype1");
        int priceruleIndex = rowMeta.getFieldIndex("pricerule1");
        int priceidIndex = rowMeta.getFieldIndex("priceid1");
        int processseqIndex = rowMeta.getFieldIndex("processseq1");
        int operationnoIndex = rowMeta.getFieldIndex("operationno1");
        // Read per group with a default of 1. With 1, rows whose entry level is not 0 are skipped
        // entirely and get neither a parent nor a detail record; any other value keeps every row.
        int notSaveSubLevelResult = CadBgParamUtils.getCadParamForInt("notSaveSubLevelResult", 1);

        // All rows are buffered first so the id block below can be sized to the group.
        for (RowX rowX : iter) {

            BigDecimal qty = rowX.getBigDecimal(qtyIndex);
            BigDecimal stdPrice = rowX.getBigDecimal(stdpriceIndex);
            // price=stdPrice/qty
            rowX.set(priceIndex, divide(stdPrice,qty,pricePrecision));
            targetRows.add(rowX);
        }
        // One new id per buffered row; count hands them out in order to the detail records, so
        // rows skipped by the level filter leave unused ids at the end.
        long[] entryIds = ID.genLongIds(targetRows.size());
        List<Object[]> params = new ArrayList<>(200);
        List<Object[]> subParams = new ArrayList<>(200);
        int count = 0;
        // Entry ids that already have a parent record in this group; it outlives the intermediate
        // flushes, so an id inserted in an earlier batch is not inserted again.
        Set<Long> existIds = Sets.newHashSetWithExpectedSize(16);

        for (RowX targetRow : targetRows) {
            // 父表
            Object[] object = new Object[21];
            // Values follow the t_cad_trackcalcsubentry insert column order.
            Object[] subObject = new Object[28];
            object[0] = targetRow.getLong(pidIndex);
            object[1] = targetRow.getLong(idIndex);
            object[2] = targetRow.getLong(entrymaterialIndex);
            object[3] = targetRow.getLong(entrymatversIndex);
            object[4] = targetRow.getLong(entryauxpropertyIndex);
            object[5] = targetRow.getLong(entryconfiguredcodeIndex);
            object[6] = targetRow.getLong(entrytracknumberIndex);
            object[7] = targetRow.getLong(entryprojectIndex);
            object[8] = targetRow.getString(entrylotIndex);
            object[9] = targetRow.getString(entrykeycolIndex);
            object[10] = targetRow.getLong(entrykeycolidIndex);
            object[11] = targetRow.getLong(entrybomidIndex);
            object[12] = targetRow.getLong(entryprocessrouteidIndex);
            object[13] = targetRow.getString(entryrootnodeIndex);
            object[14] = targetRow.getString(entrytreepathIndex);
            object[15] = targetRow.getString(entryisleafIndex);
            object[16] = targetRow.getLong(entryismaindataIndex);
            object[17] = targetRow.getInteger(entryiscalccurlevelIndex);
            object[18] = targetRow.getInteger(entrylevelIndex);
            object[19] = targetRow.getString(entrymaterialattrIndex);
            object[20] = targetRow.getBigDecimal(entrystdqtyIndex);

            if (notSaveSubLevelResult == 1) {
                if (!(targetRow.getInteger(entrylevelIndex) == 0)) {
                    continue;
                }
                // A level-0 row gets a parent record only if its id is unseen and either its root
                // node text equals its BOM id as text or its material attribute is not "D"; for
                // example, root node "500" with BOM id 500 qualifies whatever the attribute. A row
                // that fails this still gets its detail record below.
                if (!existIds.contains(targetRow.getLong(idIndex)) && (targetRow.getString(entryrootnodeIndex).equals(String.valueOf(targetRow.getLong(entrybomidIndex))) || !"D".equals(targetRow.getString(entrymaterialattrIndex)))) {
                    params.add(object);
                    existIds.add(targetRow.getLong(idIndex));
                }
            } else if (!existIds.contains(targetRow.getLong(idIndex))) {
                params.add(object);
                existIds.add(targetRow.getLong(idIndex));
            }


            // 子表
            subObject[0] = targetRow.getLong(idIndex);
            // The entry id ties the detail to its parent record, and the generated id becomes its
            // own fdetailid; the price written here is the one computed in the first loop.
            subObject[1] = entryIds[count];
            subObject[2] = targetRow.getLong(resourceIndex);
            subObject[3] = targetRow.getLong(elementIndex);
            subObject[4] = targetRow.getLong(subelementIndex);
            subObject[5] = targetRow.getBigDecimal(qtyIndex);
            subObject[6] = targetRow.getBigDecimal(priceIndex);
            subObject[7] = targetRow.getBigDecimal(stdpriceIndex);
            subObject[8] = targetRow.getLong(submaterialIndex);
            subObject[9] = targetRow.getLong(submatversIndex);
            subObject[10] = targetRow.getLong(subauxpropertyIndex);
            subObject[11] = targetRow.getString(sublotIndex);
            subObject[12] = targetRow.getLong(subconfiguredcodeIndex);
            subObject[13] = targetRow.getLong(subtracknumberIndex);
            subObject[14] = targetRow.getLong(subprojectIndex);
            subObject[15] = targetRow.getString(subkeycolIndex);
            subObject[16] = targetRow.getLong(subkeycolidIndex);
            subObject[17] = targetRow.getLong(operationIndex);
            subObject[18] = targetRow.getString(operationdescIndex);
            subObject[19] = targetRow.getLong(workcenterIndex);
            subObject[20] = targetRow.getLong(activityIndex);
            subObject[21] = targetRow.getString(calcbasisIndex);
            subObject[22] = targetRow.getString(resourcetypeIndex);
            subObject[23] = targetRow.getString(datatypeIndex);
            subObject[24] = targetRow.getLong(priceruleIndex);
            subObject[25] = targetRow.getLong(priceidIndex);
            subObject[26] = targetRow.getString(processseqIndex);
            subObject[27] = targetRow.getString(operationnoIndex);
            count++;
            subParams.add(subObject);

            // Checked after every row so neither list holds more than 5001 records before being
            // written.
            savePartDatas(params, subParams);
        }

        // Writes the records left after the last flush; the sharding hint lives only inside the
        // try block, so it is cleared once the batch is done.
        if (!params.isEmpty()) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut", new HintCondition[]{
                    new HintCondition("fcosttypeid", "=", this.costTypeId),
                    new HintCondition("fcalcdate", "=", this.calcDate)})) {

                String sql = "INSERT INTO t_cad_trackcalcentry (fid, fentryid, fentrymaterialid, fentrymatvers, fentryauxproperty, fentryconfiguredcodeid, fentrytracknumberid, fentryprojectid, fentrylot, fentrykeycol, fentrykeycolid, fentrybomid, fentryprocessrouteid, fentryrootnode, fentrytreepath, fentryisleaf, fentryismaindata, fentryiscalccurlevel, fentrylevel, fentrymaterialattr, fentrystdqty) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.of("cal"), sql, params);
            }
        }

        // Parent records are written before details, here and in savePartDatas.
        if (!subParams.isEmpty()) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut", new HintCondition[]{
                    new HintCondition("fcosttypeid", "=", this.costTypeId),
                    new HintCondition("fcalcdate", "=", this.calcDate)})) {

                String sql = "INSERT INTO t_cad_trackcalcsubentry (fentryid, fdetailid, fresourceid, felementid, fsubelementid, fqty, fprice, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, foperationid, foperationdesc, fworkcenterid, factivityid, fcalcbasis, fresourcetype, fdatatype, fpriceruleid, fpriceid, fprocessseq, foperationno) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.of("cal"), sql, subParams);
            }
        }
    }

    /**
     * Null operands count as zero. For stdPrice 12.5, qty 4 and precision 2, 12.5 / 4 = 3.125
     * rounds HALF_UP to 3.13.
     */
    private BigDecimal divide(BigDecimal value1, BigDecimal value2, int precision) {
        if (value1 == null) {
            value1 = BigDecimal.ZERO;
        }
        if (value2 == null) {
            value2 = BigDecimal.ZERO;
        }
        // A zero or missing divisor yields zero instead of reaching divide; the zero returned
        // keeps the divisor's scale, so a qty of 0.00 gives a price of 0.00.
        if (value2.compareTo(BigDecimal.ZERO) == 0) {
            return value2;
        }
        return value1.divide(value2, precision, RoundingMode.HALF_UP);
    }

    /**
     * The result layout is the input layout.
     */
    @Override
    public RowMeta getResultRowMeta() {
        // 返回输出字段
        return rowMeta;
    }

    /**
     * Flushes each list on its own once it holds more than 5000 records, then clears it so those
     * records are not inserted again by a later flush or by the final inserts in reduce; lists at
     * or under the limit are left for later.
     */
    private void savePartDatas(List<Object[]> params, List<Object[]> subParams) {
        if (params.size() > 5000) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut", new HintCondition[]{
                    new HintCondition("fcosttypeid", "=", this.costTypeId),
                    new HintCondition("fcalcdate", "=", this.calcDate)})) {

                String sql = "INSERT INTO t_cad_trackcalcentry (fid, fentryid, fentrymaterialid, fentrymatvers, fentryauxproperty, fentryconfiguredcodeid, fentrytracknumberid, fentryprojectid, fentrylot, fentrykeycol, fentrykeycolid, fentrybomid, fentryprocessrouteid, fentryrootnode, fentrytreepath, fentryisleaf, fentryismaindata, fentryiscalccurlevel, fentrylevel, fentrymaterialattr, fentrystdqty) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.of("cal"), sql, params);
                params.clear();
            }
        }

        if (subParams.size() > 5000) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut", new HintCondition[]{
                    new HintCondition("fcosttypeid", "=", this.costTypeId),
                    new HintCondition("fcalcdate", "=", this.calcDate)})) {

                String sql = "INSERT INTO t_cad_trackcalcsubentry (fentryid, fdetailid, fresourceid, felementid, fsubelementid, fqty, fprice, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, foperationid, foperationdesc, fworkcenterid, factivityid, fcalcbasis, fresourcetype, fdatatype, fpriceruleid, fpriceid, fprocessseq, foperationno) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(DBRoute.of("cal"), sql, subParams);
                subParams.clear();
            }
        }

    }
}

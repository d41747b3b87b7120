/*
 * Reduces one group of report detail rows into the rows shown on screen. The group is re-sorted by
 * beneficiary cost center number, element number and subelement number, each row is copied into a
 * new RowX with the input schema, and a subtotal row is appended. Only the first detail row keeps
 * the collected amount; later rows get a type default, so the collected amount is counted once per
 * group. While copying, reduce totals the allocated amounts and checks whether any row has
 * allocation status "2", which decides how the unallocated amount is filled on the first row and
 * on the subtotal.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.utils.DatSetXUtils;

/**
 * 按受益成本中心排序的明细行处理，并追加小计行
 */
public class MfgCsReportDealBenefDataFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    public MfgCsReportDealBenefDataFunction() {
        super();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows reuse the input schema unchanged, so transferRow and addSumRow place every
        // value by the input's field indexes.
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Sorting fixes which row comes first, and that row is the one that keeps collectamt and
        // receives unallocamt.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(iterable, new String[] {"benefcostcenternumber asc","elementnumber asc","subelementnumber asc"},sourceRowMeta);
        // Detail rows get seq 0 to n-1; after the loop seq equals n, which becomes the subtotal's
        // seq.
        int seq = 0;
        List<RowX> colRows = new ArrayList<>(16);
        // True only while the first sorted row is copied, then cleared.
        boolean isShowMain = true;
        BigDecimal allocAmt = BigDecimal.ZERO;
        boolean confirm=false;
        while(ds.hasNext()){
            Row row = ds.next();
            colRows.add(transferRow(row,isShowMain, seq));
            isShowMain = false;
            seq ++;
            // A null allocamt counts as zero. Example: allocamt 30 and 50 give allocAmt 80.
            allocAmt = allocAmt.add(getZeroValue(row,"allocamt"));
            // A single row with status "2" is enough to skip the unallocamt fill below.
            if("2".equals(row.getString("allocstatus"))){
                confirm=true;
            }
        }
        ds.close();
        //未核对被分配的成本驱动，未分配金额=归集金额减去累计分配金额
        if(!confirm){
            // Relies on the group having at least one row. Example: first row collectamt 100 and
            // allocAmt 80 give unallocamt 20 on the first row only; the other detail rows leave
            // unallocamt unset.
            colRows.get(0).set(sourceRowMeta.getFieldIndex("unallocamt"), getZeroValue(colRows.get(0),"collectamt").subtract(allocAmt));
        }
        // The subtotal is appended after the details, so it is collected last.
        this.addSumRow(colRows,seq);
        for(int i = 0; i < colRows.size(); i++){
            collector.collect(colRows.get(i));
        }
    }
    /**
     * Builds one output row from a sorted input row; columns not set here, such as unallocamt,
     * stay unset.
     */
    private RowX transferRow(Row row, boolean isShowMain, int seq) {
        RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
        targetRow.set(sourceRowMeta.getFieldIndex("org"),row.get(sourceRowMeta.getFieldIndex("org")));
        targetRow.set(sourceRowMeta.getFieldIndex("account"),row.get(sourceRowMeta.getFieldIndex("account")));
        targetRow.set(sourceRowMeta.getFieldIndex("costdriver"),row.get(sourceRowMeta.getFieldIndex("costdriver")));
        targetRow.set(sourceRowMeta.getFieldIndex("period"),row.get(sourceRowMeta.getFieldIndex("period")));
        targetRow.set(sourceRowMeta.getFieldIndex("manuorg"),row.get(sourceRowMeta.getFieldIndex("manuorg")));
        targetRow.set(sourceRowMeta.getFieldIndex("costcenter"),row.get(sourceRowMeta.getFieldIndex("costcenter")));
        targetRow.set(sourceRowMeta.getFieldIndex("costcenternumber"),row.get(sourceRowMeta.getFieldIndex("costcenternumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("costcentername"),row.get(sourceRowMeta.getFieldIndex("costcentername")));
        targetRow.set(sourceRowMeta.getFieldIndex("baseunit"),row.get(sourceRowMeta.getFieldIndex("baseunit")));
        targetRow.set(sourceRowMeta.getFieldIndex("allocstatus"),row.get(sourceRowMeta.getFieldIndex("allocstatus")));
        // Only the first row carries collectamt, so addSumRow's collectamt total equals the first
        // row's value.
        if(isShowMain) {
            targetRow.set(sourceRowMeta.getFieldIndex("expenseitem"), row.get(sourceRowMeta.getFieldIndex("expenseitem")));
            targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"), row.get(sourceRowMeta.getFieldIndex("expenseitemnumber")));
            targetRow.set(sourceRowMeta.getFieldIndex("collectamt"), row.get(sourceRowMeta.getFieldIndex("collectamt")));
        }else{
            targetRow.set(sourceRowMeta.getFieldIndex("expenseitem"), row.get(sourceRowMeta.getFieldIndex("expenseitem")));
            targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"), row.get(sourceRowMeta.getFieldIndex("expenseitemnumber")));
            // Gives collectamt the default for its column type, for example BigDecimal zero for a
            // decimal column, which the subtotal then adds as zero.
            setRowVal(targetRow,null, "collectamt",true);
        }
        targetRow.set(sourceRowMeta.getFieldIndex("manuorgnumber"),row.get(sourceRowMeta.getFieldIndex("manuorgnumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("benefcostcenter"),row.get(sourceRowMeta.getFieldIndex("benefcostcenter")));
        targetRow.set(sourceRowMeta.getFieldIndex("benefcostcenternumber"),row.get(sourceRowMeta.getFieldIndex("benefcostcenternumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitem"),row.get(sourceRowMeta.getFieldIndex("targetexpenseitem")));
        targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitemnumber"),row.get(sourceRowMeta.getFieldIndex("targetexpenseitemnumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("allocamt"),row.get(sourceRowMeta.getFieldIndex("allocamt")));
        targetRow.set(sourceRowMeta.getFieldIndex("qty"),row.get(sourceRowMeta.getFieldIndex("qty")));
        targetRow.set(sourceRowMeta.getFieldIndex("periodOrder"),row.get(sourceRowMeta.getFieldIndex("periodOrder")));
        // The order column receives the expense item number, not an order value read from the
        // source row.
        targetRow.set(sourceRowMeta.getFieldIndex("expenseitemOrder"),row.get(sourceRowMeta.getFieldIndex("expenseitemnumber")));
        targetRow.set(sourceRowMeta.getFieldIndex("seq"), seq);
        return targetRow;
    }
    private void addSumRow(List<RowX> colRows, int seq) {
        BigDecimal collectamt = BigDecimal.ZERO;
        BigDecimal allocamt = BigDecimal.ZERO;
        // Ends as the status of the last detail row, because each pass of the loop overwrites it.
        String allocStatus="";
        for(RowX row : colRows){
            collectamt = collectamt.add(getZeroValue(row,"collectamt"));
            allocamt = allocamt.add(getZeroValue(row,"allocamt"));
            //小计时，取明细行的分配状态；
            allocStatus = row.getString(sourceRowMeta.getFieldIndex("allocstatus"));
        }
        RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
        this.setRowVal(targetRow, null, "period", true);
        this.setRowVal(targetRow, null, "manuorg", true);
        targetRow.set(sourceRowMeta.getFieldIndex("manuorgnumber"),colRows.get(0).get(sourceRowMeta.getFieldIndex("manuorgnumber")));
        this.setRowVal(targetRow, null, "expenseitem", true);
        // The localized subtotal label goes into the expense item number column.
        targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"), ResManager.loadKDString("小计", "MfgCsReportDealBenefDataFunction_0", "macc-cad-algox", new Object[0]));
        this.setRowVal(targetRow, null, "targetexpenseitem", true);
        this.setRowVal(targetRow, null, "targetexpenseitemnumber", true);
        targetRow.set(sourceRowMeta.getFieldIndex("collectamt"), collectamt);
        targetRow.set(sourceRowMeta.getFieldIndex("allocamt"), allocamt);
        targetRow.set(sourceRowMeta.getFieldIndex("allocstatus"), allocStatus);
        // Example: collectamt 100, allocamt 80 and a last status other than "2" give unallocamt
        // 20; status "2" gives zero.
        if(!"2".equals(allocStatus)){
            targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"),collectamt.subtract(allocamt));
        }else{
            targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"),BigDecimal.ZERO);
        }
        // Order values are taken from the first detail row so the subtotal sorts with its group,
        // and seq then places it after the details.
        targetRow.set(sourceRowMeta.getFieldIndex("periodOrder"),colRows.get(0).get(sourceRowMeta.getFieldIndex("periodOrder")));
        // When the cost center number column exists, the subtotal copies the first detail row's
        // value.
        int index=getSourceRowMeta().getFieldIndex("costcenternumber", false);
        if(index>=0) {
            targetRow.set(sourceRowMeta.getFieldIndex("costcenternumber"), colRows.get(0).get(sourceRowMeta.getFieldIndex("costcenternumber")));
        }else{
            targetRow.set(sourceRowMeta.getFieldIndex("costcenternumber"),"");
        }
        targetRow.set(sourceRowMeta.getFieldIndex("expenseitemOrder"),colRows.get(0).get(sourceRowMeta.getFieldIndex("expenseitemOrder")));
        targetRow.set(sourceRowMeta.getFieldIndex("seq"), seq);
        colRows.add(targetRow);
    }

    /**
     * With isDefaultVal false the value is copied from sourceRow; with true the column gets 0L, a
     * single space, BigDecimal zero or 0 according to its type. A column missing from the schema
     * is skipped, and columns of any other type are left unset.
     */
    private void setRowVal(RowX targetRow, Row sourceRow, String fieldName, boolean isDefaultVal) {
        int index=getSourceRowMeta().getFieldIndex(fieldName,false);
        if(index>=0) {
            if (!isDefaultVal) {
                targetRow.set(index, sourceRow.get(sourceRowMeta.getFieldIndex(fieldName)));
            } else {
                DataType dataType = getSourceRowMeta().getDataType(index);
                if (DataType.LongType.equals(dataType)) {
                    targetRow.set(index, 0l);
                } else if (DataType.StringType.equals(dataType)) {
                    targetRow.set(index, " ");
                } else if (DataType.BigDecimalType.equals(dataType)) {
                    targetRow.set(index, BigDecimal.ZERO);
                } else if (DataType.IntegerType.equals(dataType)) {
                    targetRow.set(index, 0);
                }
            }
        }
    }
    /**
     * Reads a decimal column and returns zero for null, so the running sums never add a null.
     */
    private BigDecimal getZeroValue(Row row, String allocAmt) {
        BigDecimal amt = row.getBigDecimal(sourceRowMeta.getFieldIndex(allocAmt));
        if(amt == null){
            return BigDecimal.ZERO;
        }
        return amt;
    }

    /**
     * The same null-to-zero read for rows already copied into RowX, used for the unallocamt fill
     * and the subtotal totals.
     */
    private BigDecimal getZeroValue(RowX row, String allocAmt) {
        BigDecimal amt = row.getBigDecimal(sourceRowMeta.getFieldIndex(allocAmt));
        if(amt == null){
            return BigDecimal.ZERO;
        }
        return amt;
    }
}

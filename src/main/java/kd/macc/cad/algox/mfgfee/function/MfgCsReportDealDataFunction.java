/*
 * Reduces one group of report detail rows into display rows plus a trailing subtotal row. The
 * group is sorted by orderBys (expense item number ascending unless a constructor supplies another
 * order), each row is copied into a RowX of the input schema, and addSumRow totals collected and
 * allocated amounts from the copied rows. Beneficiary cost center, target expense item and
 * allocated amount appear only on the first copied row; later rows get type defaults. Two flags
 * set at construction steer the result: isSum puts the group's summed allocamt on that first row,
 * and centerSum moves the subtotal label from the expense item number column to the cost center
 * name column.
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
 * 分组明细行处理，并追加小计行
 */
public class MfgCsReportDealDataFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * When true, reduce adds up the allocamt of every row in the group and writes the total onto
	 * the first output row.
	 */
	private boolean isSum = false;
	/**
	 * Chooses the column that holds the subtotal label in addSumRow.
	 */
	private boolean centerSum = false;

	public MfgCsReportDealDataFunction() {
		super();
	}

	/**
	 * Sort order applied to each group before copying; it decides which row comes first and keeps
	 * the beneficiary and allocation columns.
	 */
	private String[] orderBys = new String[] { "expenseitemnumber asc" };

	/**
	 * Keeps the default expense-item-number sort order.
	 */
	public MfgCsReportDealDataFunction(boolean isSum,boolean centerSum) {
		this.isSum = isSum;
		this.centerSum = centerSum;
	}
	
	/**
	 * The field initializer runs before this body, so the orderBys passed in replace the default;
	 * the array reference is stored as given.
	 */
	public MfgCsReportDealDataFunction(boolean isSum,String[] orderBys,boolean centerSum) {
		this.isSum = isSum;
		this.orderBys = orderBys;
		this.centerSum = centerSum;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, orderBys, sourceRowMeta);
		int seq = 0;
		List<RowX> colRows = new ArrayList<>(16);
		boolean isShowMain = true;
		BigDecimal sum = BigDecimal.ZERO;
		while(ds.hasNext()) {
			Row row = ds.next();
			if(isSum) {
				sum = sum.add(row.getBigDecimal(sourceRowMeta.getFieldIndex("allocamt")));
			}
			colRows.add(transferRow(row,isShowMain, seq));
			isShowMain = false;
			seq++;
		}
		ds.close();
		if(isSum) {
			// Example: allocamt 30 and 50 give 80 on the first row, replacing its own 30; later
			// rows already hold a default from transferRow.
			colRows.get(0).set(sourceRowMeta.getFieldIndex("allocamt"), sum);
		}
		this.addSumRow(colRows,seq);
		for(int i = 0; i < colRows.size(); i++) {
			collector.collect(colRows.get(i));
		}
	}
	
	/**
	 * Builds one output row; isShowMain decides whether the beneficiary and allocation columns are
	 * copied or defaulted.
	 */
	private RowX transferRow(Row row,boolean isShowMain, int seq) {
		RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
		targetRow.set(sourceRowMeta.getFieldIndex("org"),row.get(sourceRowMeta.getFieldIndex("org")));
		targetRow.set(sourceRowMeta.getFieldIndex("account"),row.get(sourceRowMeta.getFieldIndex("account")));
		targetRow.set(sourceRowMeta.getFieldIndex("costdriver"),row.get(sourceRowMeta.getFieldIndex("costdriver")));
		targetRow.set(sourceRowMeta.getFieldIndex("period"),row.get(sourceRowMeta.getFieldIndex("period")));
		targetRow.set(sourceRowMeta.getFieldIndex("manuorg"),row.get(sourceRowMeta.getFieldIndex("manuorg")));
		setRowVal(targetRow, row, "costcenter");
		setRowVal(targetRow, row, "costcenternumber");
		setRowVal(targetRow, row, "costcentername");
		targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitemnumber") ,row.get(sourceRowMeta.getFieldIndex("targetexpenseitemnumber")));
		// Each detail row's unallocamt is its own collectamt minus its own allocamt, read from the
		// source before allocamt is defaulted; for example collectamt 40 with allocamt 50 gives
		// -10.
		targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"),row.getBigDecimal(sourceRowMeta.getFieldIndex("collectamt")).subtract(
				row.getBigDecimal(sourceRowMeta.getFieldIndex("allocamt"))));
		// The first sorted row keeps these columns, and later rows get defaults, so the allocated
		// amount is shown and totalled once.
		if(isShowMain) {
			setRowVal(targetRow, row, "benefcostcenter");
			setRowVal(targetRow, row, "benefcostcenternumber");
			targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitem"), row.get(sourceRowMeta.getFieldIndex("targetexpenseitem")));
			targetRow.set(sourceRowMeta.getFieldIndex("allocamt"), row.get(sourceRowMeta.getFieldIndex("allocamt")));
		} else {
			setRowVal(targetRow, null, "benefcostcenter", true);
			setRowVal(targetRow, null, "benefcostcenternumber", true);
			setRowVal(targetRow, null, "targetexpenseitem", true);
			setRowVal(targetRow, null, "allocamt", true);
		}
		targetRow.set(sourceRowMeta.getFieldIndex("expenseitem"),row.get(sourceRowMeta.getFieldIndex("expenseitem")));
		targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"),row.get(sourceRowMeta.getFieldIndex("expenseitemnumber")));
		targetRow.set(sourceRowMeta.getFieldIndex("collectamt") ,row.get(sourceRowMeta.getFieldIndex("collectamt")));
		targetRow.set(sourceRowMeta.getFieldIndex("qty") ,row.get(sourceRowMeta.getFieldIndex("qty")));

		targetRow.set(sourceRowMeta.getFieldIndex("manuorgnumber") ,row.get(sourceRowMeta.getFieldIndex("manuorgnumber")));
		targetRow.set(sourceRowMeta.getFieldIndex("periodOrder"),row.get(sourceRowMeta.getFieldIndex("periodOrder")));
		targetRow.set(sourceRowMeta.getFieldIndex("expenseitemOrder"),row.get(sourceRowMeta.getFieldIndex("expenseitemnumber")));
		targetRow.set(sourceRowMeta.getFieldIndex("seq"), seq);
		return targetRow;
	}

	/**
	 * Copies the column from sourceRow only if the schema has it; otherwise the target stays
	 * unset.
	 */
	private void setRowVal(RowX targetRow,Row sourceRow, String fieldName) {
		setRowVal(targetRow,sourceRow,fieldName,false);
	}

	/**
	 * With isDefaultVal true the column gets 0L, a single space, BigDecimal zero or 0 by type, and
	 * any other type stays unset.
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
	 * Totals are summed from the copied rows, so allocamt counts only the first row's value plus
	 * the defaults of the rest. Example with isSum: collectamt 100 and 40, allocamt 30 and 50 give
	 * a subtotal with collectamt 140, allocamt 80 and unallocamt 60; without isSum allocamt would
	 * be 30.
	 */
	private void addSumRow(List<RowX> colRows, int seq) {
		BigDecimal collectamt = BigDecimal.ZERO;
		BigDecimal allocamt = BigDecimal.ZERO;
		for(RowX row : colRows) {
			collectamt = collectamt.add(row.getBigDecimal(sourceRowMeta.getFieldIndex("collectamt")));
			allocamt = allocamt.add(row.getBigDecimal(sourceRowMeta.getFieldIndex("allocamt")));
		}
		RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
		this.setRowVal(targetRow, null, "period", true);
		this.setRowVal(targetRow, null, "manuorg", true);
		this.setRowVal(targetRow, null, "costcenter", true);
		this.setRowVal(targetRow, null, "expenseitem", true);
		
		// centerSum puts the label in costcentername; otherwise it goes in expenseitemnumber.
		if(centerSum) {
			targetRow.set(sourceRowMeta.getFieldIndex("costcentername"), ResManager.loadKDString("小计", "MfgCsReportDealDataFunction_0", "macc-cad-algox", new Object[0]));
		} else {
			targetRow.set(sourceRowMeta.getFieldIndex("expenseitemnumber"), ResManager.loadKDString("小计", "MfgCsReportDealDataFunction_0", "macc-cad-algox", new Object[0]));
		}
		this.setRowVal(targetRow, null, "benefcostcenter", true);
		this.setRowVal(targetRow, null, "benefcostcenternumber", true);
		this.setRowVal(targetRow, null, "targetexpenseitem", true);
		// targetexpenseitemnumber, manuorgnumber and periodOrder come from the first detail row,
		// while costcenternumber and expenseitemOrder come from the last.
		targetRow.set(sourceRowMeta.getFieldIndex("targetexpenseitemnumber"),colRows.get(0).get(sourceRowMeta.getFieldIndex("targetexpenseitemnumber")));
		targetRow.set(sourceRowMeta.getFieldIndex("collectamt"), collectamt);
		targetRow.set(sourceRowMeta.getFieldIndex("allocamt"), allocamt);
		targetRow.set(sourceRowMeta.getFieldIndex("unallocamt"),collectamt.subtract(allocamt));
		targetRow.set(sourceRowMeta.getFieldIndex("manuorgnumber"),colRows.get(0).get(sourceRowMeta.getFieldIndex("manuorgnumber")));
		targetRow.set(sourceRowMeta.getFieldIndex("periodOrder"),colRows.get(0).get(sourceRowMeta.getFieldIndex("periodOrder")));
		int costcenterIndex = getSourceRowMeta().getFieldIndex("costcenternumber", false);
		if(costcenterIndex >= 0){
			targetRow.set(sourceRowMeta.getFieldIndex("costcenternumber"),colRows.get(colRows.size()-1).get(sourceRowMeta.getFieldIndex("costcenternumber")));
		}
		targetRow.set(sourceRowMeta.getFieldIndex("expenseitemOrder"),colRows.get(colRows.size()-1).get(sourceRowMeta.getFieldIndex("expenseitemOrder")));
		// seq equals the number of detail rows, one past the last detail seq, so the subtotal
		// sorts after its details.
		targetRow.set(sourceRowMeta.getFieldIndex("seq"), seq);
		colRows.add(targetRow);
	}
}

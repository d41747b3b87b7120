/*
 * Turns one group of cost-center report rows into display rows followed by one subtotal row, using
 * the input row layout for output. reduce sorts the group by the orderbys fields through
 * DatSetXUtils and passes each row to transferRow. transferRow copies only the first row's main
 * columns; the others get blank defaults, except for an ACA app that does not merge bills, where
 * every row keeps them. When isSum is set, reduce may then overwrite the first row's allocamt and
 * unabsorbeddiff with group totals. addSumRow appends a subtotal computed from the finished rows,
 * and the list is emitted in order.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.utils.DatSetXUtils;

/**
 * 成本中心间数据处理：按分组输出明细行并追加小计行
 *
 */
public class MfgCsReportDealInnerCsDataFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(MfgCsReportDealInnerCsDataFunction.class);
	
	/**
	 * When true, reduce totals allocamt and collectamt across the group and writes the result onto
	 * the first output row.
	 */
	private boolean isSum = false;// 是否汇总
	private String[] orderbys = new String[] {"expenseitemnumber asc"};
	/**
	 * Chooses where addSumRow writes the subtotal label: in costcentername when true, otherwise in
	 * expenseitemnumber.
	 */
	private boolean centerSum = false;// 是否汇总成本中心，而不是费用项目
	/**
	 * Only read together with appNum "aca": false makes every row keep its main columns, and true
	 * forces the plain group total into the first row.
	 */
	private boolean isMergeBill = true;// 是否合并单据，与ACA应用配合使用
	private String appNum = "";
	
	/**
	 * Leaves isSum and centerSum false, sorting by expense item number, and appNum empty, so
	 * neither ACA branch can apply.
	 */
	public MfgCsReportDealInnerCsDataFunction() {
		
	}
	
	/**
	 * centerSum stays false and orderbys stays at the default expense-item sort.
	 */
	public MfgCsReportDealInnerCsDataFunction(boolean isSum, String appNum, boolean isMergeBill) {
		this.isSum = isSum;
		this.appNum = appNum;
		this.isMergeBill = isMergeBill;
	}
	
	public MfgCsReportDealInnerCsDataFunction(boolean isSum, String[] orderbys) {
		this.isSum = isSum;
		this.orderbys = orderbys;
	}

	public MfgCsReportDealInnerCsDataFunction(boolean isSum, String[] orderbys, boolean centerSum) {
		this.isSum = isSum;
		this.orderbys = orderbys;
		this.centerSum = centerSum;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// The group is re-sorted here, so "first row" and "last row" below mean first and last in
		// orderbys order.
		DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, orderbys, this.sourceRowMeta);
		// Detail rows are numbered 0 to n-1 and the subtotal row later gets n.
		int seq = 0;
		List<RowX> colRows = new ArrayList<RowX>(16);
		boolean isShowMain = true;// 是否展示一级数据
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal noSum = BigDecimal.ZERO;
		BigDecimal collectAmt = BigDecimal.ZERO;
		boolean isSumAllocAmt = true;
		// When true, every row keeps its main columns and the first-row total rewrite below is
		// skipped.
		boolean isNotMergeOnFirstRow = "aca".equals(appNum) && !this.isMergeBill;// ACA应用且设置为不合并单据
		while (ds.hasNext()) {
			Row row = ds.next();
			if (isSum) {
				sum = sum.add(getZeroValue(row, "allocamt"));
				collectAmt = collectAmt.add(getZeroValue(row, "collectamt"));
			}
			colRows.add(transferRow(row, isShowMain, seq));
			// ACA应用且设置为不合并单据时，所有行数据都显示“一级”行的内容；否则只有第一行才显示“一级”。
			if (!isNotMergeOnFirstRow) {
				isShowMain = false;
			}
			seq++;
			// noSum is overwritten on each match, so it ends up holding the allocamt of the last
			// row with a nonzero difference; for rows (alloc 100, diff 0) and (alloc 40, diff 5)
			// it becomes 40.
			if (getZeroValue(row, "unabsorbeddiff").compareTo(BigDecimal.ZERO) != 0) {
				isSumAllocAmt = false;
				noSum = getZeroValue(row, "allocamt");
			}
		}
		ds.close();
		
		// 汇总时在首行设置分摊金额
		if (isSum && !isNotMergeOnFirstRow) {
			// Example with collectamt 100 and 50 and allocamt 60 and 30: with no differences the
			// first row gets allocamt 90; if the second row has a difference it gets 30 and
			// unabsorbeddiff 150 - 30 = 120. Indexing get(0) needs at least one row in the group.
			if (isSumAllocAmt || ("aca".equals(appNum) && isMergeBill)) {
				colRows.get(0).set(this.sourceRowMeta.getFieldIndex("allocamt"), sum);
			} else {// 如果有差异，分摊金额取有差异行的分摊额，差异为归集费用减去该分摊额
				colRows.get(0).set(this.sourceRowMeta.getFieldIndex("allocamt"), noSum);
				colRows.get(0).set(this.sourceRowMeta.getFieldIndex("unabsorbeddiff"), collectAmt.subtract(noSum));
			}
		}
		// This must come after the first-row rewrite. The subtotal sums the finished rows, and
		// non-first rows carry an allocamt of zero, so the subtotal's allocamt equals the first
		// row's value.
		addSumRow(colRows, seq);
		for (int i = 0; i < colRows.size(); i++) {
			collector.collect(colRows.get(i));
		}
	}

	/**
	 * Builds one output row. Non-main rows get type defaults for beneficiary, element,
	 * sub-element, target item and allocamt, so they look blank under the first row. Unallocated
	 * amount, item, collected amount, numbers, orders, seq and status are copied for every row.
	 */
	private RowX transferRow(Row row, boolean isShowMain, int seq) {
		RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
		targetRow.set(this.sourceRowMeta.getFieldIndex("org"), row.get(this.sourceRowMeta.getFieldIndex("org")));// 核算组织
		targetRow.set(this.sourceRowMeta.getFieldIndex("account"), row.get(this.sourceRowMeta.getFieldIndex("account")));// 核算对象
		targetRow.set(this.sourceRowMeta.getFieldIndex("costdriver"), row.get(this.sourceRowMeta.getFieldIndex("costdriver")));// 成本动因
		targetRow.set(this.sourceRowMeta.getFieldIndex("qty"), row.get(this.sourceRowMeta.getFieldIndex("qty")));// 数量
		targetRow.set(this.sourceRowMeta.getFieldIndex("costcentername"), row.get(this.sourceRowMeta.getFieldIndex("costcentername")));
		// 计量单位
		targetRow.set(this.sourceRowMeta.getFieldIndex("baseunit"), row.get(this.sourceRowMeta.getFieldIndex("baseunit")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("period"), row.get(this.sourceRowMeta.getFieldIndex("period")));// 期间
		targetRow.set(this.sourceRowMeta.getFieldIndex("manuorg"), row.get(this.sourceRowMeta.getFieldIndex("manuorg")));// 生产组织
		setRowVal(targetRow, row, "costcenter");
		setRowVal(targetRow, row, "costcenternumber");
		if (isShowMain) {// 展示一级行
			setRowVal(targetRow, row, "benefcostcenter");// 受益成本中心
			setRowVal(targetRow, row, "benefcostcenternumber");// 受益成本中心
			targetRow.set(this.sourceRowMeta.getFieldIndex("element"), row.get(this.sourceRowMeta.getFieldIndex("element")));// 成本要素
			targetRow.set(this.sourceRowMeta.getFieldIndex("subelement"), row.get(this.sourceRowMeta.getFieldIndex("subelement")));// 成本次要素
			targetRow.set(this.sourceRowMeta.getFieldIndex("targetexpenseitem"), row.get(this.sourceRowMeta.getFieldIndex("targetexpenseitem")));// 对方费用项目
			targetRow.set(this.sourceRowMeta.getFieldIndex("allocamt"), row.get(this.sourceRowMeta.getFieldIndex("allocamt")));// 分摊额
			targetRow.set(this.sourceRowMeta.getFieldIndex("unabsorbeddiff"), row.get(this.sourceRowMeta.getFieldIndex("unabsorbeddiff")));
		} else {
			// With the default flag the source row is ignored and only a type default is written.
			setRowVal(targetRow, row, "benefcostcenter", true);// 受益成本中心
			setRowVal(targetRow, row, "benefcostcenternumber", true);// 受益成本中心
			setRowVal(targetRow, null, "element", true);// 成本要素
			setRowVal(targetRow, null, "subelement", true);// 成本次要素
			setRowVal(targetRow, null, "targetexpenseitem", true);// 对方费用项目
			setRowVal(targetRow, null, "allocamt", true);// 分摊额
		}
		// A nonzero difference makes the whole collected amount count as unallocated; otherwise it
		// is collected minus allocated, with null read as zero. For collect 100 and alloc 60 that
		// gives 40 and 100 respectively. The source allocamt is used even when the output row's
		// copy was blanked.
		if (getZeroValue(row, "unabsorbeddiff").compareTo(BigDecimal.ZERO) != 0) {
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), row.getBigDecimal(this.sourceRowMeta.getFieldIndex("collectamt")));// 待分摊额
		} else {
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), getZeroValue(row, "collectamt").subtract(getZeroValue(row, "allocamt")));// 待分摊额
		}
		targetRow.set(this.sourceRowMeta.getFieldIndex("expenseitem"), row.get(this.sourceRowMeta.getFieldIndex("expenseitem")));// 费用项目
		targetRow.set(this.sourceRowMeta.getFieldIndex("expenseitemnumber"), row.get(this.sourceRowMeta.getFieldIndex("expenseitemnumber")));// 费用项目
		targetRow.set(this.sourceRowMeta.getFieldIndex("collectamt"), row.get(this.sourceRowMeta.getFieldIndex("collectamt")));// 归集费用
		// 成本要素、成本次要素、对方费用项目、生产组织编码
		targetRow.set(this.sourceRowMeta.getFieldIndex("elementnumber"), row.get(this.sourceRowMeta.getFieldIndex("elementnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("subelementnumber"), row.get(this.sourceRowMeta.getFieldIndex("subelementnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("targetexpenseitemnumber"), row.get(this.sourceRowMeta.getFieldIndex("targetexpenseitemnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("manuorgnumber"), row.get(this.sourceRowMeta.getFieldIndex("manuorgnumber")));
		// 期间序号
		targetRow.set(this.sourceRowMeta.getFieldIndex("periodOrder"), row.get(this.sourceRowMeta.getFieldIndex("periodOrder")));
		// 费用项目序号
		targetRow.set(this.sourceRowMeta.getFieldIndex("expenseitemOrder"), row.get(this.sourceRowMeta.getFieldIndex("expenseitemnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("seq"), seq);
		targetRow.set(this.sourceRowMeta.getFieldIndex("allocstatus"), row.get(this.sourceRowMeta.getFieldIndex("allocstatus")));// 分摊状态
		// Status "2" overrides the unallocated amount computed above with zero; only a String
		// value "2" matches.
		if ("2".equals(row.get(this.sourceRowMeta.getFieldIndex("allocstatus")))) { // 如果是无需分摊
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), BigDecimal.ZERO);
		}
		return targetRow;
	}
	
	private void setRowVal(RowX targetRow, Row sourceRow, String fieldName) {
		setRowVal(targetRow, sourceRow, fieldName, false);
	}
	
	/**
	 * A negative index from the lenient lookup means the field is absent, and the call then does
	 * nothing. With isDefaultVal set, it writes 0L, " ", ZERO or 0 by column type and leaves other
	 * types untouched; sourceRow is only read when the flag is off, so null is allowed with the
	 * flag on.
	 */
	private void setRowVal(RowX targetRow, Row sourceRow, String fieldName, boolean isDefaultVal) {
		int index = getSourceRowMeta().getFieldIndex(fieldName, false);
		if (index >= 0) {
			if (!isDefaultVal) {
				targetRow.set(index, sourceRow.get(this.sourceRowMeta.getFieldIndex(fieldName)));
			} else {
				DataType dataType = getSourceRowMeta().getDataType(index);
				if (DataType.LongType.equals(dataType)) {
					targetRow.set(index, 0L);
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
	 * Sums collectamt, allocamt and unabsorbeddiff over all rows, treating null as zero, and
	 * appends a subtotal at position seq. With totals of 150 collected, 90 allocated and 0
	 * difference, the unallocated amount is 60; with any nonzero difference total it is 150.
	 * Element numbers, manufacturing org number and period order come from the first row, while
	 * cost center number, item order and status come from the last row. Status "2" zeroes the
	 * unallocated amount.
	 */
	private void addSumRow(List<RowX> colRows, int seq) {
		BigDecimal collectamt = BigDecimal.ZERO;
		BigDecimal allocamt = BigDecimal.ZERO;
		BigDecimal unAbsorbAmt = BigDecimal.ZERO;
		for (RowX row : colRows) {
			collectamt = collectamt.add(getZeroValue(row, "collectamt"));
			allocamt = allocamt.add(getZeroValue(row, "allocamt"));
			BigDecimal amt = getZeroValue(row, "unabsorbeddiff");
			unAbsorbAmt = unAbsorbAmt.add(amt);
		}

		RowX targetRow = new RowX(this.sourceRowMeta.getFieldCount());
		setRowVal(targetRow, null, "period", true);// 期间
		setRowVal(targetRow, null, "manuorg", true);
		setRowVal(targetRow, null, "costcenter", true);// 成本中心
		setRowVal(targetRow, null, "expenseitem", true);// 费用项目
		if (centerSum) {
			targetRow.set(this.sourceRowMeta.getFieldIndex("costcentername"), ResManager.loadKDString("小计", "MfgCsReportDealInnerCsDataFunction_0", "macc-cad-algox"));
		} else {
			targetRow.set(this.sourceRowMeta.getFieldIndex("expenseitemnumber"), ResManager.loadKDString("小计", "MfgCsReportDealInnerCsDataFunction_0", "macc-cad-algox"));
		}
		setRowVal(targetRow, null, "benefcostcenter", true);// 受益成本中心
		setRowVal(targetRow, null, "benefcostcenternumber", true);// 受益成本中心
		setRowVal(targetRow, null, "targetexpenseitem", true);// 对方费用项目
		setRowVal(targetRow, null, "targetexpenseitemnumber", true);// 对方费用项目

		if (unAbsorbAmt.compareTo(BigDecimal.ZERO) != 0) {
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), collectamt);// 待分摊额
		} else {
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), collectamt.subtract(allocamt));// 待分摊额
		}

		targetRow.set(this.sourceRowMeta.getFieldIndex("collectamt"), collectamt);// 归集费用
		targetRow.set(this.sourceRowMeta.getFieldIndex("allocamt"), allocamt);// 分摊额
		targetRow.set(this.sourceRowMeta.getFieldIndex("unabsorbeddiff"), unAbsorbAmt);

		setRowVal(targetRow, null, "element", true);// 成本要素
		setRowVal(targetRow, null, "subelement", true);// 成本次要素
		targetRow.set(this.sourceRowMeta.getFieldIndex("elementnumber"), colRows.get(0).get(this.sourceRowMeta.getFieldIndex("elementnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("subelementnumber"), colRows.get(0).get(this.sourceRowMeta.getFieldIndex("subelementnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("manuorgnumber"), colRows.get(0).get(this.sourceRowMeta.getFieldIndex("manuorgnumber")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("periodOrder"), colRows.get(0).get(this.sourceRowMeta.getFieldIndex("periodOrder")));
		// The lenient lookup lets layouts without costcenternumber skip this copy.
		int costcenterIndex = getSourceRowMeta().getFieldIndex("costcenternumber", false);// 成本中心编码
		if (costcenterIndex >= 0) {
			targetRow.set(this.sourceRowMeta.getFieldIndex("costcenternumber"), colRows.get(colRows.size() - 1).get(this.sourceRowMeta.getFieldIndex("costcenternumber")));
		}
		targetRow.set(this.sourceRowMeta.getFieldIndex("expenseitemOrder"), colRows.get(colRows.size() - 1).get(this.sourceRowMeta.getFieldIndex("expenseitemOrder")));
		targetRow.set(this.sourceRowMeta.getFieldIndex("seq"), seq);
		targetRow.set(this.sourceRowMeta.getFieldIndex("allocstatus"), colRows.get(colRows.size() - 1).get(this.sourceRowMeta.getFieldIndex("allocstatus")));// 分摊状态
		// 如果是无需分摊
		if ("2".equals(colRows.get(colRows.size() - 1).get(this.sourceRowMeta.getFieldIndex("allocstatus")))) {
			targetRow.set(this.sourceRowMeta.getFieldIndex("unallocamt"), BigDecimal.ZERO);
		}
		colRows.add(targetRow);
	}

	/**
	 * Reads a decimal column by name and maps null to zero so totals and comparisons never see
	 * null; the RowX overload below does the same for built rows.
	 */
	private BigDecimal getZeroValue(Row row, String allocAmt) {
		BigDecimal amt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex(allocAmt));
		if (amt == null) {
			return BigDecimal.ZERO;
		} else {
			return amt;
		}
	}

	private BigDecimal getZeroValue(RowX row, String allocAmt) {
		BigDecimal amt = row.getBigDecimal(this.sourceRowMeta.getFieldIndex(allocAmt));
		if (amt == null) {
			return BigDecimal.ZERO;
		} else {
			return amt;
		}
	}
}

/*
 * Computes a unit price for each row in a group and bulk-inserts the rows as entries of
 * t_cad_calcsimularsentry on the cal database route. reduce first fills price1 from stdprice1 and
 * qty1 for every row. It then builds one 26-value parameter array per row with a freshly generated
 * entry id, passing the growing list to savePartDatas after each addition so large groups are
 * written in batches. Whatever is left after the loop is inserted at the end. Nothing is sent to
 * the collector.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

public class SaveStdCalcResultFunction extends GroupReduceFunction {

	/**
	 * Number of decimal places kept in the computed unit price.
	 */
	private int pricePrecision;
	private RowMeta rowMeta;

	public SaveStdCalcResultFunction(RowMeta rowMeta, int pricePrecision) {
		this.pricePrecision = pricePrecision;
		this.rowMeta = rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {
		// 先取出所有行，按标准成本除以数量计算单价
		
		List<RowX> targetRows = new ArrayList<>(10);
		// Indices are looked up once per group rather than per row; each names a column ending in
		// 1 in the incoming row layout.
		int idIndex = rowMeta.getFieldIndex("id");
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
		int operationdescIndex  = rowMeta.getFieldIndex("operationdesc1");
		int workcenterIndex = rowMeta.getFieldIndex("workcenter1");
		int activityIndex = rowMeta.getFieldIndex("activity1");
		int calcbasisIndex = rowMeta.getFieldIndex("calcbasis1");
		int resourcetypeIndex = rowMeta.getFieldIndex("resourcetype1");
		int datatypeIndex = rowMeta.getFieldIndex("datatype1");
		int priceruleIndex = rowMeta.getFieldIndex("pricerule1");
		int priceidIndex = rowMeta.getFieldIndex("priceid1");
		
		for (RowX rowX : iter) {
			BigDecimal qty = rowX.getBigDecimal(qtyIndex);
			BigDecimal stdPrice = rowX.getBigDecimal(stdpriceIndex);
			// Unit price is standard cost divided by quantity, rounded half-up (mode 4) to
			// pricePrecision decimals. For example, 10 / 3 at precision 4 gives 3.3333. A zero
			// or empty quantity gives a unit price of zero.
			rowX.set(priceIndex, qty == null || qty.signum() == 0 ? BigDecimal.ZERO : stdPrice.divide(qty, this.pricePrecision, 4));
			targetRows.add(rowX);
		}
		// One id per row from a single call; count walks this array in the same order as
		// targetRows, so each row gets its own entry id.
		long[] entryIds = ID.genLongIds(targetRows.size());
		List<Object[]> params = new ArrayList<>(200);
		int count = 0;
		for (RowX targetRow : targetRows) {
			// Slot order must match the column list of the INSERT statement: slot 0 is the parent
			// fid, slot 1 the new fentryid, and so on up to fpriceid in slot 25.
			Object[] object = new Object[26];
			object[0] = targetRow.getLong(idIndex);
			object[1] = entryIds[count];
			object[2] = targetRow.getLong(resourceIndex);
			object[3] = targetRow.getLong(elementIndex);
			object[4] = targetRow.getLong(subelementIndex);
			object[5] = targetRow.getBigDecimal(qtyIndex);
			object[6] = targetRow.getBigDecimal(priceIndex);
			object[7] = targetRow.getBigDecimal(stdpriceIndex);
			object[8] = targetRow.getLong(submaterialIndex);
			object[9] = targetRow.getLong(submatversIndex);
			object[10] = targetRow.getLong(subauxpropertyIndex);
			object[11] = targetRow.getString(sublotIndex);
			object[12] = targetRow.getLong(subconfiguredcodeIndex);
			object[13] = targetRow.getLong(subtracknumberIndex);
			object[14] = targetRow.getLong(subprojectIndex);
			object[15] = targetRow.getString(subkeycolIndex);
			object[16] = targetRow.getLong(subkeycolidIndex);
			object[17] = targetRow.getLong(operationIndex);
			object[18] = targetRow.getString(operationdescIndex);
			object[19] = targetRow.getLong(workcenterIndex);
			object[20] = targetRow.getLong(activityIndex);
			object[21] = targetRow.getString(calcbasisIndex);
			object[22] = targetRow.getString(resourcetypeIndex);
			object[23] = targetRow.getString(datatypeIndex);
			object[24] = targetRow.getLong(priceruleIndex);
			object[25] = targetRow.getLong(priceidIndex);
			count++;
			params.add(object);
			// Called after every row; it writes and clears the list only once the list holds more
			// than 5000 entries.
			savePartDatas(params);		
		}
		// Inserts the rows not yet written, in a transaction of its own. With 12000 rows, flushes
		// happen at 5001 and again at 10002 rows, which leaves 1998 for this insert.
		try (TXHandle tx = TX.requiresNew()) {
			String sql = "INSERT INTO t_cad_calcsimularsentry (fid, fentryid, fresourceid, felementid, fsubelementid, fqty, fprice, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, foperationid, foperationdesc, fworkcenterid, factivityid, fcalcbasis, fresourcetype, fdatatype, fpriceruleid, fpriceid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			DB.executeBatch(DBRoute.of("cal"), sql, params);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		
		// Returns the input layout unchanged, since this function collects no rows of its own.
		return this.rowMeta;
	}

	/**
	 * Writes the batch in a new transaction separate from any surrounding one, so each flush
	 * commits on its own. It then clears the list so the caller keeps filling the same list
	 * object.
	 */
	private void savePartDatas(List<Object[]> params) {
		if (params.size() > 5000) {
			try (TXHandle tx = TX.requiresNew()) {
				String sql = "INSERT INTO t_cad_calcsimularsentry (fid, fentryid, fresourceid, felementid, fsubelementid, fqty, fprice, fstdprice, fsubmaterialid, fsubmatvers, fsubauxproperty, fsublot, fsubconfiguredcodeid, fsubtracknumberid, fsubprojectid, fsubkeycol, fsubkeycolid, foperationid, foperationdesc, fworkcenterid, factivityid, fcalcbasis, fresourcetype, fdatatype, fpriceruleid, fpriceid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				DB.executeBatch(DBRoute.of("cal"), sql, params);
			}
			params.clear();
		}
	}
}

/*
 * Static helpers that turn algox rows into a DataSet and union two DataSetX whose columns differ.
 * unionIfRowDiff and addIfRowDiff share one alignment step. Columns the first set has but the
 * second lacks are added to the second with a per-type default. The second set is then projected
 * into the first set's column order. unionIfRowDiff unions the result, while addIfRowDiff returns
 * it.
 */
package kd.macc.cad.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

public class DatSetXUtils {

	/**
	 * Copies each row's values into a list and builds a DataSet with the given row meta, sorting
	 * by orderArr when one is given. rowMeta must match the order and count of the row values.
	 */
	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr,RowMeta rowMeta) {
		List<Object[]> dataList = new ArrayList<>(10);
		for(RowX row : rows) {
			dataList.add(row.values());
		}
		
		DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
		if(orderArr == null) {
			return ds;
		}
		return ds.orderBy(orderArr);
	}
	
	public static DataSetX union(DataSetX dataSetX, DataSetX dataSetXOther) {
		// Projecting the second set onto the first set's field names lines up column order before
		// the union, so every name in the first set must exist in the second.
		dataSetXOther = dataSetXOther.select(dataSetX.getRowMeta().getFieldNames());
		dataSetX = dataSetX.union(dataSetXOther);
		return dataSetX;
	}

	public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2) {

		// 找出dataset2中没有，dataset1中有的字段:
		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());

		// Matching relies on Field equality, which leaves only the fields the first set has and
		// the second lacks.
		srcFileds.removeAll(destFields);

		Object[] values = new Object[srcFileds.size()];

		// Defaults are zero for numeric types, false for Boolean, a single space for strings and
		// the current time for timestamps; any other type stays null. Example: dataSet1 (a Long, b
		// String) with dataSet2 (a Long) gives dataSet2 a column b filled with " ".
		for (int i = 0; i < srcFileds.size(); i++) {
			DataType dt = srcFileds.get(i).getDataType();
			if (dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			}

			else if (dt.equals(DataType.BooleanType)) {
				values[i] = false;
			}

			else if (dt.equals(DataType.DoubleType)) {
				values[i] = 0d;
			}

			else if (dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			}

			else if (dt.equals(DataType.LongType)) {
				values[i] = 0l;
			}

			else if (dt.equals(DataType.StringType)) {
				values[i] = " ";
			}

			else if (dt.equals(DataType.TimestampType)) {
				// This is evaluated once per call, so every added row carries the same timestamp.
				values[i] = new Date();
			}

		}

		if (srcFileds.size() > 0) {
			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[] {}), values);
		}

		// Fields that exist only in dataSet2 are dropped here.
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());

		dataSet1 = dataSet1.union(dataSet2);

		return dataSet1;
	}

	/**
	 * Does the same alignment as unionIfRowDiff but returns the aligned dataSet2 on its own,
	 * without the union.
	 */
	public static DataSetX addIfRowDiff(DataSetX dataSet1, DataSetX dataSet2) {

		// 找出dataset2中没有，dataset1中有的字段:
		List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());

		srcFileds.removeAll(destFields);

		Object[] values = new Object[srcFileds.size()];

		for (int i = 0; i < srcFileds.size(); i++) {
			DataType dt = srcFileds.get(i).getDataType();
			if (dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			}

			else if (dt.equals(DataType.BooleanType)) {
				values[i] = false;
			}

			else if (dt.equals(DataType.DoubleType)) {
				values[i] = 0d;
			}

			else if (dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			}

			else if (dt.equals(DataType.LongType)) {
				values[i] = 0l;
			}

			else if (dt.equals(DataType.StringType)) {
				values[i] = " ";
			}

			else if (dt.equals(DataType.TimestampType)) {
				values[i] = new Date();
			}

		}

		if (srcFileds.size() > 0) {
			dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[] {}), values);
		}

		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());

		return dataSet2;
	}
}

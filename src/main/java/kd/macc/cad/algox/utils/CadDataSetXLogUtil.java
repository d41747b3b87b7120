package kd.macc.cad.algox.utils;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;

/**
 * Debug output of the intermediate data sets of the allocations.
 */
public class CadDataSetXLogUtil {

    /**
     * Logs the rows of ds whose column colName holds colVal (compared as text), one line per row,
     * after a header with the column names. Nothing is logged when colName is empty (no debug
     * keyword is set) or when ds has no such column. ds itself is not read: the rows come from a
     * copy, so the caller can still use it.
     */
    public static void logDataSet(DataSet ds, String colName, String colVal, String title, DebugInfoMsgHandler msgHandler) {
        if (ds == null || CadEmptyUtils.isEmpty(colName) || msgHandler == null) {
            return;
        }
        RowMeta rowMeta = ds.getRowMeta();
        int colIndex = rowMeta.getFieldIndex(colName, false);
        if (colIndex < 0) {
            return;
        }
        String[] fieldNames = rowMeta.getFieldNames();
        StringBuilder sb = new StringBuilder();
        sb.append(String.join("\t", fieldNames));
        int count = 0;
        for (Row row : ds.copy()) {
            Object value = row.get(colIndex);
            if (!Objects.equals(colVal, value == null ? null : String.valueOf(value))) {
                continue;
            }
            sb.append("\n");
            for (int i = 0; i < fieldNames.length; i++) {
                if (i > 0) {
                    sb.append("\t");
                }
                sb.append(row.get(i));
            }
            count++;
        }
        msgHandler.handle(title, String.format("%s=%s, %s rows\n%s", colName, colVal, count, sb));
    }
}

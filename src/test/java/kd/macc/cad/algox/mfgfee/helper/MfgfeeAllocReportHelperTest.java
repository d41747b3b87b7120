package kd.macc.cad.algox.mfgfee.helper;

import static kd.macc.cad.TestData.query;
import static kd.macc.cad.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

import net.sf.json.JSONObject;

/**
 * The allocation report as the allocations write it: the run's report with its status, one entry per check and the
 * detail rows behind an entry.
 */
public class MfgfeeAllocReportHelperTest {

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void reportKeepsStatusChecksAndTheirRows() {
        // The parameters BasicProdAlloc builds (taskname 3, status 4 = running).
        JSONObject param = new JSONObject();
        param.put("taskname", "3");
        param.put("isplandata", "0");
        param.put("org", 101L);
        param.put("manuorg", 102L);
        param.put("costaccount", 201L);
        param.put("period", 301L);
        param.put("currency", 401L);
        param.put("starttime", 1700000000000L);
        param.put("status", "4");
        param.put("executor", 1L);
        param.put("detailInfo", "");
        String paramStr = param.toString();
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(paramStr, "sca", 77L);
        assertEquals(List.of("3 101 301 sca 77 4"),
            query("select ftaskname, forgid, fperiodid, fappnum, fplanscheme, fstatus from t_cad_allocreport where fid = " + reportId));

        JSONObject entry = JSONObject.fromObject(paramStr);
        entry.put("seq", 1);
        entry.put("checkitem", "no standard");
        entry.put("checkdetail", "details");
        entry.put("allocresult", "1");
        entry.put("detailInfo", "no standard value");
        MfgfeeAllocReportHelper.writeReportEntry(reportId, entry.toString(), rows(
            "id:L costcenter:L expenseitem:L entryid:L allocamount:D value:D", "9001 501 601 0 1000 -", "9002 502 601 7001 250.5 -"));
        entry.put("seq", 2);
        entry.put("checkitem", "complex drivers");
        MfgfeeAllocReportHelper.writeReportEntry(reportId, entry.toString(), null);
        // A loop stops the run: its entry fails whatever the JSON says; each detail names the loop's path.
        entry.put("seq", 3);
        entry.put("checkitem", "loop");
        entry.put("detailInfo", "loop found");
        MfgfeeAllocReportHelper.writeReportEntry_BasicALloc(reportId, entry.toString(), rows(
            "id:L costcenter:L benefcostcenter:L curbenefcostcenter:L allocamt:D path:S", "9001 501 502 501 40 501@502"));

        assertEquals("3", MfgfeeAllocReportHelper.writeReport(reportId, paramStr, "3"));
        assertEquals(List.of("3 true"),
            query("select fstatus, fendtime is not null from t_cad_allocreport where fid = " + reportId));
        assertEquals(List.of("1 no standard 1", "2 complex drivers 1", "3 loop 2"),
            query("select fseq, fcheckitem, fallocresult from t_cad_allocreportentry where fid = " + reportId + " order by fseq"));
        assertEquals(List.of("1 9001 501 0 601 1000 no standard value", "1 9002 502 0 601 250.5 no standard value",
                "3 9001 501 501 0 40 loop found: 501@502@501"),
            query("select fentryseq, fbillid, fcostcenterid, fbenefcostcenterid, fexpenseitemid, famount, fdetailinfo"
                + " from t_cad_allocreportdetail where freportid = " + reportId + " order by fentryseq, fbillid"));
    }
}

/*
 * Recomputes stored standard cost results for one cost type and task as an AlgoX job. It loads the
 * main-data result rows with one row per detail line, hands each result's rows to
 * DealStdCalcResultFunction, merges rows that match on every descriptive column by summing their
 * quantity and price columns, then hands each result's merged rows to a save function.
 * dealElimiVirtualMatResult works on simulation results grouped by id.
 * dealElimiVirtualMatResultForTrackCalc works on tracking results grouped by pid and keeps extra
 * entry-level columns. Both read through getStdCalcResultDataSet, which picks the field list from
 * the entity name.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.function.DealStdCalcResultFunction;
import kd.macc.cad.algox.function.SaveStdCalcResultFunction;
import kd.macc.cad.algox.function.SaveTrackStdCalcResultFunction;

public class StdCalcEliminateVirtualMatHelper {

    private static final Log logger = LogFactory.getLog(StdCalcEliminateVirtualMatHelper.class);

    /**
     * Runs the whole job synchronously for simulation results; pricePrecision is only passed on to
     * SaveStdCalcResultFunction, so rounding happens inside that function.
     */
    public static void dealElimiVirtualMatResult(Long costTypeId, Long taskId, int pricePrecision) {
        // Passing cad_calcsimulationresult makes getStdCalcResultDataSet select the
        // getCalcSimulaResultFields columns, whose aliases must match the column names used in the
        // groupBy and sum calls below.
        DataSet stdCalcResultDataSet = getStdCalcResultDataSet(costTypeId, taskId, "cad_calcsimulationresult");
        JobSession session = AlgoX.createSession("dealEliminateVirtualMatResult");
        DataSetX stdCalcResultDataSetX = session.fromInput(new DataSetInput(stdCalcResultDataSet));
        // Grouping by id gives each reduce call every detail row of one result record; the source
        // row meta tells the function the column layout.
        DataSetX dataSetX = stdCalcResultDataSetX.groupBy("id")
                .reduceGroup(new DealStdCalcResultFunction(stdCalcResultDataSetX.getRowMeta()));

        // The key lists every column except qty1, price1 and stdprice1, so rows equal in all key
        // columns collapse into one. For example, two rows for the same submaterial and element
        // with qty1 2 and 3 become one row with qty1 5. Price columns are summed the same way.
        dataSetX = dataSetX.groupBy(
                        "id", "keycol", "materialattr", "resource1", "element1", "subelement1",
                        "submaterial1", "submatvers1", "subauxproperty1", "sublot1", "subconfiguredcode1", "subtracknumber1", "subproject1", "subkeycol1", "subkeycolid1",
                        "operation1", "operationdesc1", "workcenter1",
                        "activity1", "calcbasis1", "resourcetype1", "datatype1", "pricerule1", "priceid1", "processseq1", "operationno1")
                .sum("qty1").sum("price1").sum("stdprice1");

        // The row meta is taken from the aggregated set, not the source, because the groupBy/sum
        // changes the column layout that SaveStdCalcResultFunction must read.
        dataSetX = dataSetX.groupBy("id")
                .reduceGroup(new SaveStdCalcResultFunction(dataSetX.getRowMeta(), pricePrecision));

        // The job's effect comes from the save function inside reduceGroup; the rows it emits are
        // discarded.
        dataSetX.output(new IgnoreOutput());
        // Commit runs the job and waits at most 30 minutes for it.
        session.commit(30, TimeUnit.MINUTES);
    }

    /**
     * Tracking variant: pid is the header id and id is the entry id, so results are grouped per
     * header. It also passes costTypeId and calcDate to the save function and allows up to five
     * hours.
     */
    public static void dealElimiVirtualMatResultForTrackCalc(Long costTypeId, Long taskId, int pricePrecision, Date calcDate) {
        DataSet stdCalcResultDataSet = getStdCalcResultDataSet(costTypeId, taskId, "cad_trackstdcalcresult");
        JobSession session = AlgoX.createSession("dealElimiVirtualMatResultForTrackCalc");
        DataSetX stdCalcResultDataSetX = session.fromInput(new DataSetInput(stdCalcResultDataSet));
        // Each reduce call receives all sub-entry rows of one tracking header.
        DataSetX dataSetX = stdCalcResultDataSetX.groupBy("pid")
                .reduceGroup(new DealStdCalcResultFunction(stdCalcResultDataSetX.getRowMeta()));

        // Same merge as the simulation path, with the entry-level columns added to the key so rows
        // from different entries of one header are never summed together.
        dataSetX = dataSetX.groupBy(
                "pid", "id", "keycol", "materialattr", "entrymaterial1", "entrymatvers1", "entryauxproperty1", "entryconfiguredcode1", "entrytracknumber1", "entryproject1", "entrylot1",
                        "entrykeycol1", "entrykeycolid1", "entrybomid1", "entryprocessrouteid1", "entryrootnode1", "entrytreepath1", "entryisleaf1",
                        "entryismaindata1", "entryiscalccurlevel1", "entrylevel1", "entrymaterialattr1", "entrystdqty1", "resource1", "element1", "subelement1",
                        "submaterial1", "submatvers1", "subauxproperty1", "sublot1", "subconfiguredcode1", "subtracknumber1", "subproject1", "subkeycol1", "subkeycolid1",
                        "operation1", "operationdesc1", "workcenter1", "activity1", "calcbasis1", "resourcetype1", "datatype1", "pricerule1", "priceid1", "processseq1", "operationno1")
                .sum("qty1").sum("price1").sum("stdprice1");

        // Rows are regrouped by header so SaveTrackStdCalcResultFunction handles one header's
        // merged rows per call.
        dataSetX = dataSetX.groupBy("pid")
                .reduceGroup(new SaveTrackStdCalcResultFunction(dataSetX.getRowMeta(), costTypeId, pricePrecision, calcDate));

        dataSetX.output(new IgnoreOutput());
        session.commit(5, TimeUnit.HOURS);
    }

    /**
     * Only rows for the given cost type and task with ismaindata = 1 are read. Any entity name
     * other than cad_calcsimulationresult gets the tracking field list.
     */
    private static DataSet getStdCalcResultDataSet(Long costTypeId, Long taskId, String entity) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("task", "=", taskId));
        filter.and(new QFilter("ismaindata", "=", 1));
        return QueryServiceHelper.queryDataSet("getStdCalcResultDataSet1", entity,
                "cad_calcsimulationresult".equals(entity) ? getCalcSimulaResultFields() : getCalcTrackResultFields(),
                new QFilter[]{filter}, null);
    }

    /**
     * The aliases ending in 1 are the column names the grouping and sums in
     * dealElimiVirtualMatResult depend on, so renaming one here requires the same change there.
     * Selecting entryentity fields yields one row per entry line.
     */
    public static String getCalcSimulaResultFields() {
        String selectFields = "id,keycol,materialattr,entryentity.resource resource1,entryentity.element element1,entryentity.subelement subelement1,"
                + "entryentity.qty qty1,entryentity.price price1,entryentity.stdprice stdprice1,"
                + "entryentity.submaterial submaterial1,entryentity.submatvers submatvers1,entryentity.subauxproperty subauxproperty1,entryentity.sublot sublot1,"
                + "entryentity.subconfiguredcode subconfiguredcode1,entryentity.subtracknumber subtracknumber1,entryentity.subproject subproject1,"
                + "entryentity.subkeycol subkeycol1,entryentity.subkeycolid subkeycolid1,"
                + "entryentity.operation operation1,entryentity.operationdesc operationdesc1,entryentity.workcenter workcenter1,"
                + "entryentity.activity activity1,entryentity.calcbasis calcbasis1,entryentity.resourcetype resourcetype1,entryentity.datatype datatype1,"
                + "entryentity.pricerule pricerule1,entryentity.priceid priceid1,"
                + "entryentity.processseq processseq1,entryentity.operationno operationno1";
        return selectFields;
    }

    /**
     * The header id is aliased pid and the entry id is aliased id. origentrykeycol is selected
     * twice, as keycol and entrykeycol1, and origentrymaterialattr likewise as materialattr and
     * entrymaterialattr1. Sub-entry fields yield one row per sub-entry line.
     */
    public static String getCalcTrackResultFields() {
        String selectFields = "id pid,"
                + "origentryentity.id id,origentryentity.origentrykeycol keycol,origentryentity.origentrymaterialattr materialattr,origentryentity.origentrymaterial entrymaterial1,"
                + "origentryentity.origentrymatvers entrymatvers1,origentryentity.origentryauxproperty entryauxproperty1,origentryentity.origentryconfiguredcode entryconfiguredcode1,"
                + "origentryentity.origentrytracknumber entrytracknumber1,origentryentity.origentryproject entryproject1,origentryentity.origentrylot entrylot1,"
                + "origentryentity.origentrykeycol entrykeycol1,origentryentity.origentrykeycolid entrykeycolid1,origentryentity.origentrybomid entrybomid1,"
                + "origentryentity.origentryprocessrouteid entryprocessrouteid1,origentryentity.origentryrootnode entryrootnode1,origentryentity.origentrytreepath entrytreepath1,"
                + "origentryentity.origentryisleaf entryisleaf1,origentryentity.origentryismaindata entryismaindata1,origentryentity.origentryiscalccurlevel entryiscalccurlevel1,"
                + "origentryentity.origentrylevel entrylevel1,origentryentity.origentrymaterialattr entrymaterialattr1,origentryentity.origentrystdqty entrystdqty1,"
                + "origentryentity.origsubentryentity.origresource resource1,origentryentity.origsubentryentity.origelement element1,origentryentity.origsubentryentity.origsubelement subelement1,"
                + "origentryentity.origsubentryentity.origqty qty1,origentryentity.origsubentryentity.origprice price1,origentryentity.origsubentryentity.origstdprice stdprice1,"
                + "origentryentity.origsubentryentity.origsubmaterial submaterial1,origentryentity.origsubentryentity.origsubmatvers submatvers1,origentryentity.origsubentryentity.origsubauxproperty subauxproperty1,"
                + "origentryentity.origsubentryentity.origsublot sublot1,origentryentity.origsubentryentity.origsubconfiguredcode subconfiguredcode1,origentryentity.origsubentryentity.origsubtracknumber subtracknumber1,"
                + "origentryentity.origsubentryentity.origsubproject subproject1,origentryentity.origsubentryentity.origsubkeycol subkeycol1,origentryentity.origsubentryentity.origsubkeycolid subkeycolid1,"
                + "origentryentity.origsubentryentity.origoperation operation1,origentryentity.origsubentryentity.origoperationdesc operationdesc1,origentryentity.origsubentryentity.origworkcenter workcenter1,"
                + "origentryentity.origsubentryentity.origactivity activity1,origentryentity.origsubentryentity.origcalcbasis calcbasis1,origentryentity.origsubentryentity.origresourcetype resourcetype1,"
                + "origentryentity.origsubentryentity.origdatatype datatype1,origentryentity.origsubentryentity.origpricerule pricerule1,origentryentity.origsubentryentity.origpriceid priceid1,"
                + "origentryentity.origsubentryentity.origprocessseq processseq1,origentryentity.origsubentryentity.origoperationno operationno1";
        return selectFields;
    }
}

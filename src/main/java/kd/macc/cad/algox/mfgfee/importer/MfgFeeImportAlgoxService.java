/*
 * Runs manufacturing-fee allocation bill imports as AlgoX batch jobs. Each public method wraps the
 * given DataSet as session input and groups its rows by a key set chosen for that bill type. Each
 * group goes to a reduce function built from the input row meta and the parameter map, and the
 * function's targetRowMeta describes the output. The method then commits with a 60-minute limit
 * and returns the number of output rows, read back by id. Each call opens its own session, and
 * calls share only the name prefix and the static grouping array. Where a key includes paramMap
 * "allocDim", that entry must be a non-null Set of input field names, or addAll throws.
 */
package kd.macc.cad.algox.mfgfee.importer;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.function.AuxProdToBasicProdBillImportFun;
import kd.macc.cad.algox.function.NonProAndPoolToBasImpFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeAuxProdImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeInnerCostcenterImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeNonProdImporterFunction;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class MfgFeeImportAlgoxService {

    private static final Log LOG = LogFactory.getLog(MfgFeeImportAlgoxService.class);

    /**
     * Every session name starts with this prefix, and each method appends its own suffix so the
     * jobs can be told apart.
     */
    private static final String ALGOX_KEY_PRE = "MfgAllocImport";

    /**
     * Unmerged grouping key for the inner cost center import. Including "id" keeps rows of
     * different source bills in separate groups. The array is static and not final, so it is
     * shared by all instances.
     */
    private static String[] groupByFields = new String[]{"id", "org", "costaccount", "manuorg", "period",
            "costcenter", "subelement", "expenseitem", "productgroup", "costdriver", "costobject", "outsourcetype"};


    /**
     * 非生产成本中心分配单引入
     *
     * @param ds       输入数据
     * @param paramMap 参数表
     * @return 处理后的数据总数
     */
    public int nonProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-nonProd");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);
        //主题处理
        MfgFeeNonProdImporterFunction func = new MfgFeeNonProdImporterFunction(ds.getRowMeta(), paramMap);
        //cad_bgparam 业务参数控制
        String mergeNonProdImport = CadBgParamUtils.getCadBgParamForString("mergeNonProdImport", "1");
        DataSetX mainDs;
        // When merging, "id" is left out of the key, so rows of different source bills that share
        // org, account, manuorg, period, cost center, expense item and every allocDim field are
        // reduced in one group. Otherwise each source id forms its own groups.
        if ("1".equals(mergeNonProdImport)) {
            //合并
            List<String> fieldLists = Lists.newArrayList("org", "costaccount", "manuorg", "period", "costcenter", "expenseitem");
            // allocDim must be present and non-null, because addAll on a null set throws
            // NullPointerException before any job is built.
            Set<String> allocDim = (Set<String>) paramMap.get("allocDim");
            fieldLists.addAll(allocDim);
            mainDs = processingAllocDx.groupBy(fieldLists.toArray(new String[0])).reduceGroup(func);
        } else {
            mainDs = processingAllocDx.groupBy(new String[]{"id", "org", "costaccount", "manuorg", "period", "costcenter",
                    "expenseitem"}).reduceGroup(func);
        }

        // 输出rowMeta
        DataSetOutput resultSet = new DataSetOutput(MfgFeeNonProdImporterFunction.targetRowMeta);
        // The output id is taken before the job runs so the committed result can be read back from
        // the session after commit.
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            // commit runs the whole grouped job and blocks for up to 60 minutes. Both timeout
            // exceptions are rethrown unchanged to the caller.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // The returned value counts the rows the reduce function emitted, not the input rows.
        return session.readDataSet(resultId).count("row", false);
    }

    /**
     * 辅助生产分配单引入
     *
     * @param ds       输入数据
     * @param paramMap 参数表
     * @return 处理后的数据总数
     */
    public int auxProdImportCalc(DataSet ds, Map<String, Object> paramMap) {
        long time = System.currentTimeMillis();
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-auxProd");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);
        MfgFeeAuxProdImporterFunction func = new MfgFeeAuxProdImporterFunction(ds.getRowMeta(), paramMap);
        // The key leaves out expense item, so every expense item of one cost center in a period
        // reaches the function as a single group.
        DataSetX mainDs = processingAllocDx.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "costcenter"}).reduceGroup(func);

        // 输出rowMeta
        DataSetOutput resultSet = new DataSetOutput(MfgFeeAuxProdImporterFunction.targetRowMeta);
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // Elapsed time is measured from method entry, so it covers session setup and commit but
        // not the final count.
        LOG.info("辅助生产分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
        return session.readDataSet(resultId).count("row", false);
    }

    /**
     * 制造费用 ： 基本生产成本中心分配单 按照非生产成本中心引入
     *
     * @return 处理后的数据总数
     */
    public int basProdFroNonProAndPooImp(DataSet dataSet, Map<String, Object> paramMap) {
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-basicFromNotAux");
        Input processingAllocInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        NonProAndPoolToBasImpFunction function = new NonProAndPoolToBasImpFunction(dataSet.getRowMeta(), paramMap);
        // No "id" is used here, so rows are always merged across source bills. productgroup and
        // the allocDim fields split the groups further.
        List<String> fieldLists = Lists.newArrayList("org", "costaccount", "manuorg", "period", "costcenter",
                "expenseitem", "productgroup");
        Set<String> allocDim = (Set<String>) paramMap.get("allocDim");
        fieldLists.addAll(allocDim);

        DataSetX mainDataSet = dataSetX.groupBy(fieldLists.toArray(new String[0])).reduceGroup(function);
        // 输出rowMeta
        DataSetOutput dataSetOutput = new DataSetOutput(NonProAndPoolToBasImpFunction.targetRowMeta);
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId).count("row", false);

    }

    /**
     * 辅助生产分配单 --》 基本生产分配单
     *
     * @param dataSet  输入数据
     * @param paramMap 参数表
     * @return 处理后的数据总数
     */
    public int basicProFroAuxProImp(DataSet dataSet, Map<String, Object> paramMap) {
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-basicFromAux");
        Input processingAllocInput = new DataSetInput(dataSet);
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        AuxProdToBasicProdBillImportFun function = new AuxProdToBasicProdBillImportFun(dataSet.getRowMeta(), paramMap);


        // Groups by benefcostcenter, the receiving cost center, instead of costcenter as in the
        // other imports.
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "period", "benefcostcenter"})
                .reduceGroup(function);
        // 输出rowMeta
        DataSetOutput dataSetOutput = new DataSetOutput(AuxProdToBasicProdBillImportFun.targetRowMeta);
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId).count("row", false);
    }


    /**
     * 内部成本中心分配单引入
     *
     * @param ds       输入数据
     * @param paramMap 参数表
     * @return 处理后的数据总数
     */
    public int innerCostCenterBillImport(DataSet ds, Map<String, Object> paramMap) {
        JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-innerCostCenter");
        Input processingAllocInput = new DataSetInput(ds);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);
        //主题处理
        MfgFeeInnerCostcenterImporterFunction func = new MfgFeeInnerCostcenterImporterFunction(ds.getRowMeta(), paramMap);
        //是否合并
        boolean isMergeBill = (boolean) paramMap.get("isMergeBill");
        DataSetX mainDs;
        if (isMergeBill) {
            //合并
            //以成本对象作为分组字段
            List<String> mergeGroupByFields = Lists.newArrayList("org", "costaccount", "manuorg", "period", "costcenter", "subelement", "productgroup", "costdriver", "costobject", "outsourcetype");
            Set<String> allocDimSet = (Set<String>) paramMap.get("allocDim");
            mergeGroupByFields.addAll(allocDimSet);
            mainDs = processingAllocDx.groupBy(mergeGroupByFields.toArray(new String[0])).reduceGroup(func);
        } else {
            mainDs = processingAllocDx.groupBy(groupByFields).reduceGroup(func);
        }

        // 输出rowMeta
        DataSetOutput resultSet = new DataSetOutput(MfgFeeInnerCostcenterImporterFunction.targetRowMeta);
        String resultId = resultSet.getId();
        mainDs.output(resultSet);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId).count("row", false);
    }

}

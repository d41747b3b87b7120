package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The ORM rules the jobs rest on, over the task record (cad_calctaskrecord with its material
 * entry) and its log (cad_taskexecutelog, referencing the task): paths, filters, saving a bill
 * with entries, and SQL and ORM seeing the same rows.
 */
public class OrmRulesTest {

    private static final DBRoute ROUTE = DBRoute.of("cal");

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("insert into t_cad_calctaskrecord (fid, ftaskname, fstatus, fprogress, fiscalccurlevel, fstarttime) values"
                + " (1, 'roll-up', '1', 40, '1', '2024-06-01 08:00:00'), (2, 'check', '3', 100, '0', null), (3, 'o''hara', '2', 0, '0', null);"
                + "insert into t_cad_calctaskmatentry (fid, fentryid, fseq, fkeycol, fmaterialid) values"
                + " (1, 11, 2, 'K2', 102), (1, 12, 1, 'K1', 101), (2, 21, 1, 'K1', 101);"
                + "insert into t_cad_taskexecutelog (fid, ftaskid, fname, ftimestamp) values (7, 1, 'step', 5), (8, 2, 'step', 6);");
    }

    @Test
    void pathsThroughReferencesAndEntries() {
        // one row per entry row of the referenced task; unaliased dotted paths keep their names
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_taskexecutelog",
                "id, task.taskname, task.matentryentity.keycol kc, task.id as taskid, task_id",
                new QFilter[] {new QFilter("task.status", "=", "1")}, "kc desc");
        assertEquals(Arrays.asList("7 roll-up K2 1 1", "7 roll-up K1 1 1"),
                texts(rows, "id", "task.taskname", "kc", "taskid", "task_id"));
        // literals, case and bool fields in a DataSet; entry rows in entry sequence
        DataSet dataSet = QueryServiceHelper.queryDataSet("test", "cad_calctaskrecord",
                "id, matentryentity.keycol, 0L x, ' ' blank, case when progress >= 100 then 'done' else 'open' end state, iscalccurlevel",
                new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(1L, 2L))}, null);
        List<String> lines = new ArrayList<>();
        for (Row row : dataSet) {
            lines.add(row.getLong("id") + " " + row.getString("matentryentity.keycol") + " " + row.getLong("x") + " ["
                    + row.getString("blank") + "] " + row.getString("state") + " " + row.getBoolean("iscalccurlevel"));
        }
        assertEquals(Arrays.asList("1 K1 0 [ ] open true", "1 K2 0 [ ] open true", "2 K1 0 [ ] done false"), lines);
        // a filter on the entry alone keeps one row per head
        assertEquals(Arrays.asList("1", "2"), texts(QueryServiceHelper.query("cad_calctaskrecord", "id",
                new QFilter[] {new QFilter("matentryentity.material", "in", new Long[] {101L, 102L})}), "id"));
        // a loaded reference is the whole target row
        DynamicObject log = BusinessDataServiceHelper.loadSingle(7L, "cad_taskexecutelog");
        assertEquals("roll-up", log.getDynamicObject("task").getString("taskname"));
        assertEquals(2, log.getDynamicObject("task").getDynamicObjectCollection("matentryentity").size());
        assertEquals(1L, log.getLong("task.id"));
    }

    @Test
    void filterOperators() {
        assertEquals(Arrays.asList("1"), ids(new QFilter("status", QCP.equals, "1")));
        assertEquals(Arrays.asList("2", "3"), ids(new QFilter("status", "!=", "1")));
        assertEquals(Arrays.asList("2", "3"), ids(new QFilter("status", "<>", "1")));
        assertEquals(Arrays.asList("2"), ids(new QFilter("progress", ">", 40)));
        assertEquals(Arrays.asList("1", "2"), ids(new QFilter("progress", QCP.large_than_or_equals, 40L)));
        assertEquals(Arrays.asList("3"), ids(new QFilter("progress", "<", 40)));
        assertEquals(Arrays.asList("1", "3"), ids(new QFilter("progress", QCP.less_equals, 40)));
        assertEquals(Arrays.asList("1", "3"), ids(new QFilter("id", "in", new long[] {1, 3})));
        assertEquals(Arrays.asList("2"), ids(new QFilter("id", QCP.in, 2L)));
        assertEquals(Arrays.asList("2"), ids(new QFilter("id", QCP.not_in, Arrays.asList(1L, 3L))));
        assertEquals(Collections.emptyList(), ids(new QFilter("id", "in", Collections.emptySet())));
        assertEquals(Arrays.asList("3"), ids(new QFilter("taskname", QCP.like, "o'h%")));
        assertEquals(Arrays.asList("2", "3"), ids(new QFilter("starttime", QCP.is_null, null)));
        assertEquals(Arrays.asList("1"), ids(new QFilter("starttime", "is not null", null)));
        assertEquals(Arrays.asList("1"), ids(new QFilter("starttime", "<=", new Date(124, 5, 2))));
        assertEquals(Arrays.asList("1"), ids(new QFilter("iscalccurlevel", QCP.equals, true)));
        // and/or apply to the filter so far: (status 1 or status 2) and progress 0
        QFilter chain = new QFilter("status", "=", "1");
        chain.or(new QFilter("status", "=", "2"));
        chain.and("progress", "=", 0);
        assertEquals(Arrays.asList("3"), ids(chain));
        QFilter never = QFilter.of("1 != 1");
        never.or(new QFilter("matentryentity.keycol", "=", "K2"));
        assertEquals(Arrays.asList("1"), ids(never));
        // filters of an array are and-ed, nulls skipped
        assertEquals(Arrays.asList("2"), texts(QueryServiceHelper.query("cad_calctaskrecord", "id",
                new QFilter[] {new QFilter("matentryentity.keycol", "=", "K1"), null, new QFilter("progress", "=", 100)}), "id"));
    }

    @Test
    void billWithEntriesSavedAndReadBackBySqlAndOrm() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        task.set("taskname", "new");
        task.set("status", 1);
        task.set("isconfigcalc", true);
        task.set("executor", "5");
        DynamicObjectCollection entries = task.getDynamicObjectCollection("matentryentity");
        for (String keycol : new String[] {"A", "B", "C"}) {
            DynamicObject entry = entries.addNew();
            entry.set("keycol", keycol);
            entry.set("material", 100L);
        }
        MulBasedataProp attach = (MulBasedataProp) EntityMetadataCache.getDataEntityType("cad_calctaskrecord").findProperty("attachtargetcosttype");
        BasedataProp target = (BasedataProp) attach.getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid");
        Store.runScript("insert into " + EntityMetadataCache.getDataEntityType("cad_costtype").getAlias() + " (fid) values (31)");
        DynamicObject row = new DynamicObject(attach.getDynamicCollectionItemPropertyType());
        ((DynamicObjectCollection) attach.getValue(task)).add(row);
        target.setValue(row, BusinessDataServiceHelper.load(new Object[] {31L}, target.getDynamicComplexPropertyType())[0]);
        SaveServiceHelper.save(new DynamicObject[] {task});

        long id = task.getLong("id");
        assertTrue(id > 3 && entries.get(2).getLong("id") > id);
        assertEquals(Arrays.asList("new 1 1 5 A 1", "new 1 1 5 B 2", "new 1 1 5 C 3"), sql("select h.ftaskname, h.fstatus,"
                + " h.fisconfigcalc, h.fexecutorid, e.fkeycol, e.fseq from t_cad_calctaskrecord h join t_cad_calctaskmatentry e"
                + " on e.fid = h.fid where h.fid = " + id + " order by e.fseq"));
        assertEquals(Arrays.asList("31"), sql("select fbasedataid from t_cad_calctaskattachct where fid = " + id));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id", new QFilter[] {new QFilter("id", "=", id)});
        assertTrue(loaded.getBoolean("isconfigcalc") && loaded.getDataEntityState().getFromDatabase());
        assertEquals(Arrays.asList("A", "B", "C"), texts(loaded.getDynamicObjectCollection("matentryentity"), "keycol"));
        assertEquals(31L, loaded.getDynamicObjectCollection("attachtargetcosttype").get(0).getDynamicObject("fbasedataid").getPkValue());

        // an entry removed in memory is removed by the save; deleting the bill removes its entries
        loaded.getDynamicObjectCollection("matentryentity").remove(1);
        SaveServiceHelper.update(loaded);
        assertEquals(Arrays.asList("A 1", "C 3"), sql("select fkeycol, fseq from t_cad_calctaskmatentry where fid = " + id + " order by fseq"));
        assertEquals(1, DeleteServiceHelper.delete("cad_calctaskrecord", new QFilter[] {new QFilter("id", "=", id)}));
        assertEquals(Arrays.asList("0 0"), sql("select (select count(*) from t_cad_calctaskmatentry where fid = " + id
                + "), (select count(*) from t_cad_calctaskattachct where fid = " + id + ")"));
        assertNull(BusinessDataServiceHelper.loadSingle(id, "cad_calctaskrecord"));
    }

    @Test
    void sqlUpdateReadBackThroughOrm() {
        DB.execute(ROUTE, "update t_cad_calctaskrecord set fprogress = fprogress+15,fstatus = '3' where Fid = 1");
        DB.execute(ROUTE, "update t_cad_calctaskmatentry set fkeycol = ? where fentryid = ?", "K9", 11L);
        DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "id,progress,status", new QFilter[] {new QFilter("id", "=", 1L)});
        assertEquals("55 3", task.getInt("progress") + " " + task.getString("status"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(1L, "cad_calctaskrecord");
        assertEquals(Arrays.asList("K1", "K9"), texts(loaded.getDynamicObjectCollection("matentryentity"), "keycol"));

        // a transaction marked for rollback keeps none of its writes
        TXHandle tx = TX.required();
        try {
            DB.executeBatch(ROUTE, "update t_cad_calctaskrecord set fprogress = ? where fid = ?", Arrays.asList(new Object[] {0, 1L}, new Object[] {0, 2L}));
            DB.execute(ROUTE, "delete from t_cad_calctaskmatentry where fid in (1)");
            throw new IllegalStateException("failed");
        } catch (IllegalStateException e) {
            tx.markRollback();
            tx.commit();
        } finally {
            tx.close();
        }
        assertEquals(Arrays.asList("1 55", "2 100"), sql("select fid, fprogress from t_cad_calctaskrecord where fid < 3 order by fid"));
        assertEquals(Arrays.asList("2"), sql("select count(*) from t_cad_calctaskmatentry where fid = 1"));
    }

    private static List<String> ids(QFilter filter) {
        List<String> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("cad_calctaskrecord", filter.toArray(), "id", -1)) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    private static List<String> texts(List<DynamicObject> rows, String... names) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> values = new ArrayList<>();
            for (String name : names) {
                values.add(row.getString(name));
            }
            texts.add(String.join(" ", values));
        }
        return texts;
    }

    private static List<String> sql(String query) {
        List<String> lines = new ArrayList<>();
        DataSet rows = DB.queryDataSet("test", ROUTE, query);
        int width = rows.getRowMeta().getFieldCount();
        for (Row row : rows) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < width; i++) {
                values.add(String.valueOf(row.get(i)));
            }
            lines.add(String.join(" ", values));
        }
        return lines;
    }
}

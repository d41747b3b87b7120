package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The DataSet rules the jobs rest on: null handling, numeric typing and comparison, join name
 * lookup, grouping and executeSql, union by position, and how sets are read.
 */
class DataSetRulesTest {

    /** "name:Type,..." with Type one of Long, Integer, BigDecimal, String, Boolean. */
    private static DataSet ds(String columns, Object[]... rows) {
        String[] parts = columns.split(",");
        Field[] fields = new Field[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] nt = parts[i].split(":");
            DataType type = "Long".equals(nt[1]) ? DataType.LongType : "Integer".equals(nt[1]) ? DataType.IntegerType
                    : "BigDecimal".equals(nt[1]) ? DataType.BigDecimalType : "Boolean".equals(nt[1]) ? DataType.BooleanType
                    : DataType.StringType;
            fields[i] = new Field(nt[0], type);
        }
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(), new RowMeta(fields));
    }

    private static Object[] r(Object... values) {
        return values;
    }

    private static List<List<Object>> rows(DataSet ds) {
        List<List<Object>> out = new ArrayList<>();
        for (Row row : ds.copy()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                values.add(row.get(i));
            }
            out.add(values);
        }
        return out;
    }

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    void nullsPassThroughArithmeticAndNullLiteralComparisonsTestForNull() {
        // the formula subtraction of CostObjectCalculateFunction: 10 with no partner stays 10,
        // 10 matched with 4 becomes 6; the division guard gives 0 for a zero divisor
        DataSet first = ds("costcenter:Long,firstvalue:BigDecimal", r(1L, dec("10")), r(2L, dec("10")), r(3L, dec("9")));
        DataSet second = ds("costcenter:Long,value:BigDecimal", r(2, dec("4")), r(3L, BigDecimal.ZERO));
        DataSet diff = first.leftJoin(second).on("costcenter", "costcenter")
                .select(new String[] {"costcenter",
                    "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                    "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as quotient"},
                        new String[] {"value as secvalue"})
                .finish();
        assertEquals(DataType.BigDecimalType, diff.getRowMeta().getDataType(1));
        assertEquals(DataType.BigDecimalType, diff.getRowMeta().getDataType(2));
        List<List<Object>> rows = rows(diff);
        assertEquals(Arrays.asList(1L, dec("10"), BigDecimal.ZERO, null), rows.get(0));
        assertEquals(0, dec("6").compareTo((BigDecimal) rows.get(1).get(1)));
        assertEquals(0, dec("2.5").compareTo((BigDecimal) rows.get(1).get(2)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows.get(2).get(2)));

        // other comparisons with null are unknown: neither the test nor its negation keeps the row;
        // and binds tighter than or; is [not] null, in / not in, like with concat and cast
        DataSet bills = ds("id:Long,diffamount:BigDecimal,grouptype:String,path:String",
                r(1L, null, "3", "/7/"), r(2L, dec("0.00"), "1", "/8/"), r(3L, dec("5"), "3", "/17/"));
        assertEquals(1, bills.filter("diffamount > 0").count("id", false));
        assertEquals(2, bills.filter("diffamount is null or diffamount != 0").count("id", false));
        assertEquals(1, bills.filter("not (diffamount > 0)").count("id", false));
        assertEquals(1, bills.filter("diffamount = null").count("id", false));
        assertEquals(1, bills.filter("id = 2 and grouptype == '3' or id = 1").count("id", false));
        assertEquals(1, bills.filter("id not in(1,3) and grouptype in ('1','2')").count("id", false));
        assertEquals(2, bills.filter("path like concat('%',cast(id + 6 as String),'%')").count("id", false));
        assertNull(bills.select("diffamount - 1 as x, id / 0 as y").next().get("y"));
    }

    @Test
    void numbersAreTypedByLiteralAndCompareByValueAcrossTypes() {
        // types are known before any row exists
        DataSet empty = ds("qty:BigDecimal,unit:Long,cnt:Integer,flag:Boolean");
        RowMeta meta = empty.select("0 a, 0L b, 1.0E-4 c, 1028146107680647170 d, cnt + 1 e, cnt * unit f, qty * 60 g,"
                + " case when flag = true then 1L else 0 end h, case when unit=10 then qty*60 else cnt end i, '' j,"
                + " cast(unit as String) k, qty / 2 l").getRowMeta();
        DataType[] expected = {DataType.IntegerType, DataType.LongType, DataType.BigDecimalType, DataType.LongType,
            DataType.IntegerType, DataType.LongType, DataType.BigDecimalType, DataType.LongType, DataType.BigDecimalType,
            DataType.StringType, DataType.StringType, DataType.BigDecimalType};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], meta.getDataType(i), meta.getFieldNames()[i]);
        }

        // Integer 0, Long 0 and BigDecimal 0.00 are one group, one join key, one distinct row
        DataSet mixed = ds("k:Long,v:BigDecimal", r(0L, dec("1")), r(5L, dec("2")));
        DataSet other = ds("k:BigDecimal,v:BigDecimal", r(dec("0.00"), dec("3")), r(dec("5.0"), dec("4")));
        DataSet ints = ds("k:Integer,v:BigDecimal", r(0, dec("1")));
        DataSet all = mixed.union(other).union(ints);
        List<List<Object>> sums = rows(all.groupBy(new String[] {"k"}).sum("v").finish());
        assertEquals(2, sums.size());
        assertEquals(0, dec("5").compareTo((BigDecimal) sums.get(0).get(1)));
        assertEquals(0, dec("6").compareTo((BigDecimal) sums.get(1).get(1)));
        assertEquals(2, all.select("k").distinct().count("k", false));
        assertEquals(2, mixed.join(other).on("k", "k").select(new String[] {"k"}, new String[] {"v"}).finish().count("k", false));
        assertEquals(2, all.filter("v = 1 and k == 0L and k in (0.0)").count("v", false));
        assertEquals(2, all.filter("k > 4.5").count("k", false));
        // a number read leniently: Integer literal column read as Long, Long read as String
        Row row = mixed.select("0 as unit, k, 'x' as name").next();
        assertEquals(Long.valueOf(0), row.getLong("unit"));
        assertEquals("0", row.getString("K"));
    }

    @Test
    void joinSelectListsLookNamesUpOnTheirOwnSideFirst() {
        DataSet left = ds("id:Long,costObject:Long,firstvalue:BigDecimal,org:Long",
                r(1L, 100L, dec("2"), 7L), r(2L, 200L, dec("3"), 7L), r(3L, 300L, dec("4"), 7L));
        DataSet right = ds("id:Long,costobject:Long,value:BigDecimal,costcenter:Long",
                r(11L, 100L, dec("5"), 70L), r(12L, 100L, dec("6"), 71L), r(13L, 999L, dec("1"), 72L));
        DataSet inner = left.join(right, JoinType.INNER).on("costObject", "costObject")
                .select(new String[] {"org", "id as firid", "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value"},
                        new String[] {"id as secid", "costcenter as benefcostcenter", "org as leftorg"})
                .finish();
        assertEquals(Arrays.asList("org", "firid", "value", "secid", "benefcostcenter", "leftorg"),
                Arrays.asList(inner.getRowMeta().getFieldNames()));
        List<List<Object>> rows = rows(inner);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList(7L, 1L, dec("10"), 11L, 70L, 7L), rows.get(0));
        assertEquals(Arrays.asList(7L, 1L, dec("12"), 12L, 71L, 7L), rows.get(1));

        // LEFT keeps unmatched left rows with nulls; RIGHT adds unmatched right rows at the end;
        // a single select list resolves on the left first
        assertEquals(4, left.leftJoin(right).on("costobject", "costobject").select(new String[] {"id"}, new String[] {"value"})
                .finish().count("id", false));
        List<List<Object>> lj = rows(left.join(right, JoinType.LEFT).on("costobject", "costobject")
                .select("id", "value").finish());
        assertEquals(Arrays.asList(3L, null), lj.get(3));
        List<List<Object>> rj = rows(left.rightJoin(right).on("costobject", "costobject")
                .select(new String[] {"firstvalue"}, new String[] {"id"}).finish());
        assertEquals(Arrays.asList(Arrays.asList(dec("2"), 11L), Arrays.asList(dec("2"), 12L), Arrays.asList(null, 13L)), rj);
    }

    @Test
    void groupingSumsCountsAndExecuteSqlGroupBy() {
        DataSet src = ds("keycol:String,entry.datatype:String,entry.stdprice:BigDecimal,qty:Integer,name:String,affectprice:Long",
                r("A", "2", dec("1.5"), 1, "n1", 0L), r("B", "1", dec("2"), 2, "n1", 1L),
                r("A", "3", dec("2.5"), null, "n2", 1L), r("A", "1", dec("9"), 4, "n2", 0L), r(null, "2", dec("1"), 5, null, 0L));
        // the builder is mutable: the return values of the aggregate calls may be dropped
        GroupbyDataSet builder = src.groupBy(new String[] {"keycol"});
        builder.sum("case when entry.datatype in ('2','3') then entry.stdprice else 0 end", "price");
        builder.sum("qty");
        builder.count("cnt").countDistinct(new String[] {"name"}, "names").maxP("affectprice", "isaffectprice").groupConcat("name");
        DataSet grouped = builder.finish();
        assertEquals(Arrays.asList("keycol", "price", "qty", "cnt", "names", "isaffectprice", "name"),
                Arrays.asList(grouped.getRowMeta().getFieldNames()));
        assertEquals(DataType.LongType, grouped.getRowMeta().getDataType(2));
        List<List<Object>> rows = rows(grouped);
        assertEquals(Arrays.asList("A", dec("4.0"), 5L, 3L, 2L, 1L, "n1,n2,n2"), rows.get(0));
        assertEquals(Arrays.asList(null, dec("1"), 5L, 1L, 0L, 0L, ""), rows.get(2));
        assertEquals(1, grouped.filter("cnt > 1").count("keycol", false));
        // groupBy() with no keys: one global row; finish() with no aggregate: the distinct keys
        assertEquals(dec("16.0"), src.groupBy().sum("entry.stdprice").finish().next().getBigDecimal("entry.stdprice"));
        assertEquals(Arrays.asList(Arrays.asList("A"), Arrays.asList("B"), Arrays.asList((Object) null)),
                rows(src.groupBy(new String[] {"keycol"}).finish()));

        // executeSql: sum per group, a constant item, a repeated item; sum of Integer is Long
        DataSet sql = src.executeSql("select 5 as costdriver,keycol,keycol,0 as manuorg,sum(qty) as value group by keycol");
        assertEquals(DataType.LongType, sql.getRowMeta().getDataType(4));
        List<List<Object>> sqlRows = rows(sql);
        assertEquals(Arrays.asList(5, "A", "A", 0, 5L), sqlRows.get(0));
        assertEquals(Arrays.asList(5, "B", "B", 0, 2L), sqlRows.get(1));
        assertEquals(dec("2.0"), src.executeSql("select keycol, qty * 2.0 as value").next().get("value"));
    }

    @Test
    void unionIsByPositionAndReadingIsPerCopy() {
        DataSet a = ds("costcenter:Long,value:BigDecimal", r(1L, dec("1")));
        DataSet b = ds("value:Integer,other:String", r(2, "x"), r(3, "y"));
        DataSet u = a.union(b);
        assertEquals(Arrays.asList("costcenter", "value"), Arrays.asList(u.getRowMeta().getFieldNames()));
        assertEquals(Arrays.asList(2, "x"), rows(u).get(1));

        // isEmpty does not consume; copy is a fresh reader; an operation reads every row
        // whatever the cursor; rows kept after next() stay distinct
        assertFalse(u.isEmpty());
        Row first = u.next();
        Row second = u.next();
        assertEquals(Long.valueOf(1), first.getLong("costcenter"));
        assertEquals(Long.valueOf(2), second.getLong("costcenter"));
        assertEquals(3, u.copy().count("costcenter", false));
        assertEquals(3, u.select("costcenter").count("costcenter", false));
        assertTrue(u.hasNext());
        u.next();
        assertTrue(u.isEmpty());
        assertEquals(3, rows(u).size());
        assertEquals(Arrays.asList("costcenter", "expenseitem", "period"),
                Arrays.asList(a.addNullField("expenseitem", "period").removeFields("VALUE").getRowMeta().getFieldNames()));
        assertEquals(Arrays.asList(3L, 2L, 1L),
                rows(u.orderBy(new String[] {"costcenter desc"})).stream().map(x -> ((Number) x.get(0)).longValue())
                        .collect(java.util.stream.Collectors.toList()));
    }
}

package kd.macc.cad.common.helper;

import static kd.macc.cad.TestData.map;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Calculation keys as the roll-up builds them for materials, results and BOM rows.
 */
public class CalcKeyHelperTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_cad_keycol (fid, fkeycol, fmaterialid) VALUES (9101, '101', 101);");
    }

    @Test
    void keyIsFoundOrCreatedOnceAndOnlyLookedUpWithoutCreate() {
        // a stored key is found; unset dimensions (absent, null, 0, blank lot) do not change it
        Keycol stored = CalcKeyHelper.getCalcKey(map("material", 101L, "auxproperty", 0L, "lot", " ", "project", null),
                new ArrayList<>(), true);
        assertEquals(9101L, (long) stored.getId());
        assertEquals("101", stored.getKeycol());

        // look-up only: no row, id 0, nothing written
        Keycol unknown = CalcKeyHelper.getCalcKey(map("material", 102L, "auxproperty", 7L), new ArrayList<>(), false);
        assertEquals("102_0_7", unknown.getKeycol());
        assertEquals(0L, (long) unknown.getId());
        assertEquals(Collections.singletonList("1"), query("select count(*) from t_cad_keycol"));

        // created once with its dimensions, then found again
        Keycol created = CalcKeyHelper.getCalcKey(map("material", 102L, "auxproperty", 7L, "lot", "L1"),
                new ArrayList<>(), true);
        assertEquals("102_0_7_0_0_0_L1", created.getKeycol());
        assertNotEquals(0L, (long) created.getId());
        assertEquals(created.getId(), CalcKeyHelper.getCalcKey(map("material", 102L, "auxproperty", 7L, "lot", "L1"),
                new ArrayList<>(), Boolean.TRUE).getId());
        assertEquals(Arrays.asList("101 101 0 0 ", "102_0_7_0_0_0_L1 102 0 7 L1"),
                query("select fkeycol, fmaterialid, fmatversid, fauxpropertyid, flot from t_cad_keycol order by 1"));

        // extra columns follow the seven dimensions
        Map<String, Object> withExt = map("material", 101L, "grade", "A");
        assertEquals("101_0_0_0_0_0_0_A", CalcKeyHelper.getCalcKey(withExt, Collections.singletonList("grade"), false).getKeycol());
    }

    @Test
    void resultObjectGivesTheKeyOfItsDimensionsUnderTheirFieldNames() {
        // material cost info names the aux property auxpty and the version matversion
        DynamicObject matCostInfo = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        matCostInfo.set("material", 101L);
        assertEquals(9101L, (long) CalcKeyHelper.getCalcKey(matCostInfo, true).getId());
        matCostInfo.set("auxpty", 7L);
        matCostInfo.set("lot", "L1");
        Keycol created = CalcKeyHelper.getCalcKey(matCostInfo, true);
        assertEquals("101_0_7_0_0_0_L1", created.getKeycol());
        assertEquals(created.getId(), CalcKeyHelper.getCalcKey(map("material", 101L, "auxproperty", 7L, "lot", "L1"),
                new ArrayList<>(), false).getId());
    }
}

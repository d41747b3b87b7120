package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算单元（cad_keycol）工具类
 * <p>
 * The keycol of a set of dimensions is the values of material, matvers, auxproperty, project,
 * tracknumber, configuredcode and lot, in that order, then those of the extra columns, joined by
 * "_", with the unset ones at the end left off. An unset value (null, 0, blank) is written as 0:
 * material 1001 alone gives "1001", with aux property 7 "1001_0_7", with lot "L1" only
 * "1001_0_0_0_0_0_L1". Stored cad_keycol rows and the keycol copies on bills use the same text.
 */
public class CalcKeyHelper {

    private static final String ENTITY_KEYCOL = "cad_keycol";

    private static final String[] DIM_FIELDS = {"material", "matvers", "auxproperty", "project", "tracknumber",
            "configuredcode", "lot"};

    /**
     * The names a dimension has on result objects: bills copied from price lists and material cost
     * info name the version matversion and the aux property auxpty.
     */
    private static final String[][] DIM_FIELD_NAMES = {{"material"}, {"matvers", "matversion"},
            {"auxproperty", "auxpty"}, {"project"}, {"tracknumber"}, {"configuredcode"}, {"lot"}};

    private static final String SEPARATOR = "_";

    private static final String UNSET = "0";

    private static final Object CREATE_LOCK = new Object();

    /**
     * The calculation key of the dimension values. With create true the cad_keycol row is found or
     * created; with false it is only looked up, and the id is 0 when there is no row.
     */
    public static Keycol getCalcKey(Map<String, Object> dims, List<?> extCols, Boolean create) {
        List<String> parts = new ArrayList<>(DIM_FIELDS.length + (extCols == null ? 0 : extCols.size()));
        Object[] values = new Object[DIM_FIELDS.length];
        for (int i = 0; i < DIM_FIELDS.length; i++) {
            values[i] = dims.get(DIM_FIELDS[i]);
            parts.add(toKeyText(values[i]));
        }
        if (extCols != null) {
            for (Object extCol : extCols) {
                parts.add(toKeyText(dims.get(String.valueOf(extCol))));
            }
        }
        return resolve(toKeycol(parts), values, Boolean.TRUE.equals(create));
    }

    /**
     * The calculation key of a result object, found or created. main reads the head fields
     * (material, matvers or matversion, auxproperty or auxpty, project, tracknumber,
     * configuredcode, lot), otherwise the entry fields submaterial, submatvers ... sublot. A field
     * the object does not have counts as unset.
     */
    public static Keycol getCalcKey(DynamicObject obj, boolean main) {
        List<String> parts = new ArrayList<>(DIM_FIELDS.length);
        Object[] values = new Object[DIM_FIELDS.length];
        for (int i = 0; i < DIM_FIELDS.length; i++) {
            for (String field : DIM_FIELD_NAMES[i]) {
                String name = main ? field : "sub" + field;
                if (obj.containsProperty(name)) {
                    values[i] = obj.get(name);
                    break;
                }
            }
            parts.add(toKeyText(values[i]));
        }
        return resolve(toKeycol(parts), values, true);
    }

    private static String toKeycol(List<String> parts) {
        int size = parts.size();
        while (size > 1 && UNSET.equals(parts.get(size - 1))) {
            size--;
        }
        return String.join(SEPARATOR, parts.subList(0, size));
    }

    private static String toKeyText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return UNSET;
        }
        if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            return decimal.signum() == 0 ? UNSET : decimal.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? UNSET : text;
    }

    private static Keycol resolve(String keycol, Object[] values, boolean create) {
        Long id = findId(keycol);
        if (id != null || !create) {
            return new Keycol(id == null ? 0L : id, keycol);
        }
        synchronized (CREATE_LOCK) {
            id = findId(keycol);
            if (id == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_KEYCOL);
                row.set("keycol", keycol);
                for (int i = 0; i < DIM_FIELDS.length; i++) {
                    row.set(DIM_FIELDS[i], toStoredValue(DIM_FIELDS[i], values[i]));
                }
                SaveServiceHelper.save(new DynamicObject[]{row});
                id = ((Number) row.getPkValue()).longValue();
            }
        }
        return new Keycol(id, keycol);
    }

    private static Object toStoredValue(String field, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if ("lot".equals(field)) {
            return value == null ? " " : value.toString();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    private static Long findId(String keycol) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_KEYCOL, "id",
                new QFilter[]{new QFilter("keycol", "=", keycol)});
        return row == null ? null : row.getLong("id");
    }
}

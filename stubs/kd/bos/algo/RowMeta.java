package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.RowMeta}: the columns of a row set. Names
 * are looked up ignoring case; a repeated name finds its last column.
 */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        this.indexes = new HashMap<>(fields.length * 2);
        for (int i = 0; i < fields.length; i++) {
            indexes.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of the column; throws when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the column, or -1 when there is none and {@code throwIfMissing} is false. */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer index = indexes.get(name.toLowerCase(Locale.ROOT));
        if (index == null) {
            if (throwIfMissing) {
                throw new IllegalArgumentException("Field " + name + " not found in " + this);
            }
            return -1;
        }
        return index;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}

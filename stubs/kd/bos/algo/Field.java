package kd.bos.algo;

import java.io.Serializable;
import java.util.Locale;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.Field}: a column name and type. Fields are
 * equal when their names are equal ignoring case (the code finds missing columns with
 * {@code List.removeAll}).
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}

package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host platform's {@code kd.bos.algo.Row}: one read-only row. The getters convert
 * leniently (any number to Long, a value to its text, '1'/'0' to Boolean) and give null for null.
 */
public interface Row {
    BigDecimal getBigDecimal(String name);
    BigDecimal getBigDecimal(int index);
    Boolean getBoolean(String name);
    Date getDate(String name);
    Integer getInteger(String name);
    Long getLong(String name);
    Object get(String name);
    Object get(int index);
    String getString(String name);
}

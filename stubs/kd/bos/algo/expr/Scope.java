package kd.bos.algo.expr;

import kd.bos.algo.DataType;

/**
 * Part of the stand-in for the host platform's DataSet engine: where an expression finds the
 * value and the type of a column name. Names are looked up ignoring case; a dotted name is one
 * column name.
 */
public interface Scope {

    /** The value of the column; throws when there is no such column. */
    Object get(String name);

    /** The type of the column; throws when there is no such column. */
    DataType typeOf(String name);
}

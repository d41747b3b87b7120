package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.filter.FilterCondition}: a saved filter, as
 * stored in JSON on rule settings ({@code filter_tag}). The stand-in's form is
 * {@code {"filterRow":[{"fieldName":"material.number","compareType":"in","value":["A1","A2"]}]}}:
 * each row is a field path, a QFilter operator and a value (or a list of values); rows are AND-ed.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> filterRow = new ArrayList<>();

    public List<Object> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Object> filterRow) {
        this.filterRow = filterRow;
    }
}

package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's {@code kd.bos.entity.filter.FilterBuilder}: turns a
 * {@link FilterCondition} into QFilters on an entity, one per filter row.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filters.clear();
        for (Object row : condition.getFilterRow()) {
            filters.add(toFilter(row));
        }
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    /** All rows AND-ed (in a new filter), or null when there are none. */
    public QFilter getQFilter() {
        QFilter all = null;
        for (Object row : condition.getFilterRow()) {
            all = all == null ? toFilter(row) : all.and(toFilter(row));
        }
        return all;
    }

    private static QFilter toFilter(Object row) {
        Map<?, ?> fields = (Map<?, ?>) row;
        Object compareType = fields.get("compareType");
        return new QFilter(String.valueOf(fields.get("fieldName")), compareType == null ? "=" : compareType.toString(),
                fields.get("value"));
    }
}

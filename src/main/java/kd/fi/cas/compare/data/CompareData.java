package kd.fi.cas.compare.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One record taking part in a comparison: its id and the value rows it was read from. A record
 * whose query gave several rows (one per entry row) keeps them all, so a property can hold
 * several values.
 */
public class CompareData {

    private final Object id;

    /**
     * Most records come from one row.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>(1);

    public CompareData(Object id, Map<String, Object> row) {
        this.id = id;
        this.rows.add(row);
    }

    public Object getId() {
        return id;
    }

    public void addRow(Map<String, Object> row) {
        rows.add(row);
    }

    /**
     * The distinct values of the property over all rows of this record, in row order.
     */
    public Set<Object> getValues(String prop) {
        // A property missing from a row adds null. The set removes repeated values, null included.
        Set<Object> values = new LinkedHashSet<>(rows.size());
        for (Map<String, Object> row : rows) {
            values.add(row.get(prop));
        }
        return values;
    }

    @Override
    public String toString() {
        return "CompareData{id=" + id + ", rows=" + rows + "}";
    }
}

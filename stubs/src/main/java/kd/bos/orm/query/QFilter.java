// Stands in for the host platform: a filter "property op value"; and(...) adds a condition to this filter and
// returns it. Evaluated in memory by the entity store (kd.bos.stub.EntityStore).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one with and(...). */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(text(value));
        for (QFilter f : ands) {
            sb.append(" AND (").append(f).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection) {
            return "(" + v.toString().replaceAll("^\\[|\\]$", "") + ")";
        }
        if (v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < Array.getLength(v); i++) {
                sb.append(i > 0 ? "," : "").append(Array.get(v, i));
            }
            return sb.append(')').toString();
        }
        if (v instanceof String) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }
}

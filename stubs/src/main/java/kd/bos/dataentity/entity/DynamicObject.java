// Stands in for the host platform: an entity object, a property bag with a type. Property names ignore case.
// A reference (basedata) holds the referenced DynamicObject or a bare id; an entry holds a DynamicObjectCollection.
// Dotted names ("org.id", "org.name", "entry.e_amount") navigate references and entries when no property has
// that very name (query rows keep dotted names as their keys).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;
import kd.bos.stub.EntityValues;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object that owns the entry row, or null for a top-level object. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The property names set on this object, as stored (lower case). */
    public java.util.Set<String> getPropertyNames() {
        return values.keySet();
    }

    /** True if the object itself holds a value (possibly null) under this name. */
    public boolean hasValue(String name) {
        return values.containsKey(key(name));
    }

    /** The value held under exactly this name (no path navigation); "seq" of an entry row defaults to its position. */
    public Object getValue(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v == null && !values.containsKey(k) && "seq".equals(k) && parent instanceof DynamicObject) {
            int index = indexInParent();
            return index < 0 ? null : index + 1;
        }
        return v;
    }

    private int indexInParent() {
        for (Object v : ((DynamicObject) parent).values.values()) {
            if (v instanceof DynamicObjectCollection) {
                List<DynamicObject> rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i) == this) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k) || name.indexOf('.') < 0) {
            return getValue(name);
        }
        return EntityStore.pathValue(this, name);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        type.registerProperty(name);
        values.put(key(name), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        return getValue("id");
    }

    public String getString(String name) {
        return EntityValues.toStr(get(name));
    }

    public long getLong(String name) {
        Long v = EntityValues.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = EntityValues.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return EntityValues.toBool(get(name));
    }

    /** A missing decimal reads as zero, the default of a decimal property. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = EntityValues.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return EntityValues.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(EntityValues.toStr(v));
    }

    /** The referenced object; a bare id gives an object holding just that id. An empty reference is null. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (EntityValues.isEmptyId(v)) {
            return null;
        }
        return EntityStore.refStub(v);
    }

    /** The entry (or multi-basedata) rows; a missing entry is created empty and kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        if (name.indexOf('.') < 0) {
            set(name, rows);
        }
        return rows;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

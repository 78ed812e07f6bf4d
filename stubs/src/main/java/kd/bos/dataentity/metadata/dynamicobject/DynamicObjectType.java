// Stands in for the host platform: the type of a DynamicObject: its entity (or entry) name and the properties
// declared in entity-metadata.properties plus those set on its objects so far.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.EntityMetadata;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name == null ? "" : name;
        this.parent = parent;
        properties.addAll(EntityMetadata.declaredProperties(getFullName()));
    }

    public String getName() {
        return name;
    }

    /** The entity name, followed by the entry path for an entry type (e.g. {@code cas_paybill.entry}). */
    public String getFullName() {
        return parent == null ? name : parent.getFullName() + "." + name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Records a property seen on an object of this type. */
    public synchronized void registerProperty(String propName) {
        if (propName != null && !properties.containsKey(propName)) {
            properties.add(new DynamicProperty(propName));
        }
    }

    /** The type of the rows of the entry (or multi-basedata) collection of this name. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), k -> new DynamicObjectType(entryName, this));
    }
}

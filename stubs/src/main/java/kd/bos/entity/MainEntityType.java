// Stands in for the host platform: the type of a main entity (bill or basedata), named by its entity number.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityMetadata;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every property declared in entity-metadata.properties, keyed by its path ("billno", "entry.e_amount"). */
    public Map<String, IDataEntityProperty> getAllFields() {
        return EntityMetadata.allFields(getName());
    }
}

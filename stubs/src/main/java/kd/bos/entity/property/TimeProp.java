// Stands in for the host platform: the kind of a property, as declared in entity-metadata.properties.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {

    public TimeProp(String name) {
        super(name);
    }
}

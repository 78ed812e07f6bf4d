// Stands in for the host platform: the kind of a property, as declared in entity-metadata.properties.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}

// Stands in for the host platform: the kind of a property, as declared in entity-metadata.properties.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp(String name) {
        super(name);
    }
}

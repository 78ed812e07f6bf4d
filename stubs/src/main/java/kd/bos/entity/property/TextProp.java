// Stands in for the host platform: a text property with its maximum length (entity-metadata.properties, text:N).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}

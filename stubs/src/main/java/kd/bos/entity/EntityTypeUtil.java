// Stands in for the host platform: lists the filterable fields of an entity, with the property kinds declared
// in entity-metadata.properties (header fields and entry fields as "entry.field").
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        if (entityType == null) {
            return fields;
        }
        for (Map.Entry<String, IDataEntityProperty> field : entityType.getAllFields().entrySet()) {
            fields.add(new FilterField(field.getKey(), field.getValue()));
        }
        return fields;
    }
}

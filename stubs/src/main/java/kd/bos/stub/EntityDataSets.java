// Stands in for the host platform: turns entity-store query rows into a DataSet (through kd.bos.algo's builder).
package kd.bos.stub;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityDataSets {

    private EntityDataSets() {
    }

    /** The query rows as a DataSet; a column's type follows its first non-null value. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
                                       int start, int limit) {
        DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, orderBy, start, limit);
        List<String> keys = EntityStore.selectKeys(fields);
        Field[] meta = new Field[keys.size()];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = new Field(keys.get(i), typeOf(rows, keys.get(i)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(meta));
        for (DynamicObject row : rows) {
            Object[] values = new Object[meta.length];
            for (int i = 0; i < meta.length; i++) {
                values[i] = EntityValues.plain(row.getValue(keys.get(i)));
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static DataType typeOf(List<DynamicObject> rows, String key) {
        for (DynamicObject row : rows) {
            Object v = EntityValues.plain(row.getValue(key));
            if (v != null) {
                return DataType.of(v);
            }
        }
        return DataType.ObjectType;
    }
}

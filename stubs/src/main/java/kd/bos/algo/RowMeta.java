// Stands in for the host platform: the columns of a DataSet. Column names are looked up case-insensitively.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** Index of the column (exact name first, then ignoring case); throws when there is none. */
    public int getFieldIndex(String name) {
        int i = findFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("DataSet has no field '" + name + "', fields: " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** Index of the column, or -1. */
    public int findFieldIndex(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}

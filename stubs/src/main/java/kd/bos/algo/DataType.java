// Stands in for the host platform: the type of a DataSet column, with the conversion of a value to it.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The column type a value of this Java class gets when no type is given. */
    public static DataType of(Object value) {
        if (value instanceof Long || value instanceof BigInteger) {
            return LongType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof Number) {
            return BigDecimalType;
        }
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        return ObjectType;
    }

    /** Converts a value to this type where that is plain; a value that does not convert is kept as it is. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (this == LongType) {
                return Values.toLong(value);
            }
            if (this == IntegerType) {
                Long l = Values.toLong(value);
                return l == null ? null : Integer.valueOf(l.intValue());
            }
            if (this == BigDecimalType) {
                return Values.toBigDecimal(value);
            }
            if (this == StringType) {
                return Values.toStr(value);
            }
            if (this == DateType || this == TimestampType) {
                return Values.toDate(value);
            }
            if (this == BooleanType) {
                return Values.toBoolean(value);
            }
        } catch (RuntimeException e) {
            return value;
        }
        return Values.plain(value);
    }

    @Override
    public String toString() {
        return name;
    }
}

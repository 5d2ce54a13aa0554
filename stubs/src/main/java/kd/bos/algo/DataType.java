// Stand-in for the platform's DataType (kd.bos.algo): the type of a DataSet field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type of a value (AnyType for null or other classes). */
    public static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Double) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host platform's Row: one row of a DataSet.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    default Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.datatype;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Tells the data type of a Java class.
 */
public final class DataTypeFactory {
    private static final DataTypeFactory INSTANCE = new DataTypeFactory();

    private DataTypeFactory() {
    }

    public static DataTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * String is STRING, Integer INTEGER, Long NUMBER, BigDecimal DECIMAL, Calendar and Date
     * DATE_TIME, Boolean BOOLEAN, a Map MAP, a Collection LIST and any other class POJO.
     */
    public DataType getDataType(Class<?> clazz) {
        if (clazz == String.class) {
            return DataType.STRING;
        } else if ((clazz == Integer.class) || (clazz == int.class)) {
            return DataType.INTEGER;
        } else if ((clazz == Long.class) || (clazz == long.class)) {
            return DataType.NUMBER;
        } else if (clazz == BigDecimal.class) {
            return DataType.DECIMAL;
        } else if (Calendar.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz)) {
            return DataType.DATE_TIME;
        } else if ((clazz == Boolean.class) || (clazz == boolean.class)) {
            return DataType.BOOLEAN;
        } else if (Map.class.isAssignableFrom(clazz)) {
            return DataType.MAP;
        } else if (Collection.class.isAssignableFrom(clazz)) {
            return DataType.LIST;
        }
        return DataType.POJO;
    }
}

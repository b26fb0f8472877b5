/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.transformer.types;

import org.mule.api.transformer.DataType;

/**
 * Makes the data types transformers register.
 */
public final class DataTypeFactory {

    private DataTypeFactory() {
    }

    public static <T> DataType<T> create(Class<T> type) {
        return new DataType<T>(type);
    }
}

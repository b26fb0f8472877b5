/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.transformer;

/**
 * The Java type of a value a transformer takes or gives.
 *
 * @param <T> the Java type
 */
public final class DataType<T> {
    private final Class<T> type;

    public DataType(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("A data type needs a class");
        }
        this.type = type;
    }

    /**
     * @return true when a value of the class is of this type
     */
    public boolean isCompatibleWith(Class<?> valueClass) {
        return type.isAssignableFrom(valueClass);
    }

    @Override
    public String toString() {
        return "DataType(" + type.getName() + ")";
    }
}

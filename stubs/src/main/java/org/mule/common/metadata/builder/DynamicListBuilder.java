/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.builder;

/**
 * Gives the element type of a list field.
 *
 * @param <T> the type of the builder of the object holding the list
 */
public interface DynamicListBuilder<T> {

    /**
     * The elements are Java objects of the class.
     *
     * @return the builder of the object holding the list
     */
    T ofPojo(Class<?> pojoClass);

    /**
     * The elements are objects with named fields, added through the returned builder.
     */
    DynamicObjectBuilder<?> ofDynamicObject(String name);
}

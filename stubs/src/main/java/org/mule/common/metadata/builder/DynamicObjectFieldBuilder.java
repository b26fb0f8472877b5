/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.builder;

/**
 * Builds an object held in a field of another object.
 *
 * @param <T> the type of the builder of the object holding the field
 */
public interface DynamicObjectFieldBuilder<T> extends DynamicObjectBuilder<T> {
}

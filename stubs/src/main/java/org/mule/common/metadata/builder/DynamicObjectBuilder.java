/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata.builder;

import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.datatype.DataType;

/**
 * Builds the model of an object with named fields. Fields keep the order they were added in; a
 * name added again replaces the earlier field.
 *
 * @param <T> the type of the builder this one was made from
 */
public interface DynamicObjectBuilder<T> {

    DynamicObjectBuilder<T> addSimpleField(String name, DataType dataType);

    /**
     * Adds a list field; its element type is given through the returned builder.
     */
    DynamicListBuilder<DynamicObjectBuilder<T>> addList(String name);

    /**
     * Adds a field holding an object, whose fields are added through the returned builder.
     */
    DynamicObjectFieldBuilder<DynamicObjectBuilder<T>> addDynamicObjectField(String name);

    /**
     * @return the model of the object and, through its fields, of everything added under it
     */
    MetaDataModel build();
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/**
 * One node of a payload description: a simple value, a Java object, a list or an object with
 * named fields.
 */
public interface MetaDataModel {

    DataType getDataType();
}

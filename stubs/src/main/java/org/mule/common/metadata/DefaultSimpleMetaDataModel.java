/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/**
 * A simple value of a data type.
 */
public class DefaultSimpleMetaDataModel implements MetaDataModel {
    private final DataType dataType;

    public DefaultSimpleMetaDataModel(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return dataType.name();
    }
}

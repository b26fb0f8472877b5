/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/**
 * A list whose elements all fit one model.
 */
public class ListMetaDataModel implements MetaDataModel {
    private final MetaDataModel elementModel;

    public ListMetaDataModel(MetaDataModel elementModel) {
        this.elementModel = elementModel;
    }

    @Override
    public DataType getDataType() {
        return DataType.LIST;
    }

    public MetaDataModel getElementModel() {
        return elementModel;
    }

    @Override
    public String toString() {
        return "LIST of " + elementModel;
    }
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import org.mule.common.metadata.datatype.DataType;

/**
 * A Java object of a class.
 */
public class DefaultPojoMetaDataModel implements MetaDataModel {
    private final Class<?> pojoClass;

    public DefaultPojoMetaDataModel(Class<?> pojoClass) {
        this.pojoClass = pojoClass;
    }

    @Override
    public DataType getDataType() {
        return DataType.POJO;
    }

    public Class<?> getPojoClass() {
        return pojoClass;
    }

    @Override
    public String toString() {
        return "POJO " + pojoClass.getName();
    }
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.common.metadata.datatype.DataType;

/**
 * A named object (a map) with named fields, each with its own model, in the order added.
 */
public class ObjectMetaDataModel implements MetaDataModel {
    private final String name;
    private final Map<String,MetaDataModel> fields;

    public ObjectMetaDataModel(String name, Map<String,MetaDataModel> fields) {
        this.name = name;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<String,MetaDataModel>(fields));
    }

    @Override
    public DataType getDataType() {
        return DataType.MAP;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the fields by name, in the order they were added
     */
    public Map<String,MetaDataModel> getFields() {
        return fields;
    }

    /**
     * One field a line, nested objects indented under their field.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(" {");
        for (Map.Entry<String,MetaDataModel> field : fields.entrySet()) {
            builder.append("\n  ").append(field.getKey()).append(": ")
                .append(String.valueOf(field.getValue()).replace("\n", "\n  "));
        }
        return builder.append("\n}").toString();
    }
}

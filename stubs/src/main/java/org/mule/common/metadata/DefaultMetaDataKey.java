/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.key.property.TypeDescribingProperty;

/**
 * A metadata key with its category and the properties that say where it applies.
 */
public class DefaultMetaDataKey implements MetaDataKey {
    private final String id;
    private final String displayName;
    private String category;
    private final List<TypeDescribingProperty> properties = new ArrayList<TypeDescribingProperty>();

    public DefaultMetaDataKey(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void addProperty(TypeDescribingProperty property) {
        properties.add(property);
    }

    @Override
    public String toString() {
        return "MetaDataKey(" + id + ", " + displayName + ", category " + category + ", "
            + properties + ")";
    }
}

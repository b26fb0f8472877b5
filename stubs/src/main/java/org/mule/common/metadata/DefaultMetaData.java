/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

/**
 * Metadata made of one payload model.
 */
public class DefaultMetaData implements MetaData {
    private final MetaDataModel payload;

    public DefaultMetaData(MetaDataModel payload) {
        this.payload = payload;
    }

    @Override
    public MetaDataModel getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return String.valueOf(payload);
    }
}

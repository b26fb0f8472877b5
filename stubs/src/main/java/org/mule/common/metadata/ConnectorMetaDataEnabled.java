/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import java.util.List;

import org.mule.common.Result;

/**
 * A connector that lists its metadata keys and describes the payload of each.
 */
public interface ConnectorMetaDataEnabled {

    Result<List<MetaDataKey>> getMetaDataKeys() throws Exception;

    Result<MetaData> getMetaData(MetaDataKey key) throws Exception;
}

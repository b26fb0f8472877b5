/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

import org.mule.common.Result;

/**
 * An operation that describes its input and output payloads.
 */
public interface OperationMetaDataEnabled {

    Result<MetaData> getInputMetaData();

    Result<MetaData> getOutputMetaData(MetaData inputMetadata);
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

/**
 * The description of a payload.
 */
public interface MetaData {

    MetaDataModel getPayload();
}

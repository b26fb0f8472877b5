/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common.metadata;

/**
 * Names one kind of payload a connector can describe.
 */
public interface MetaDataKey {

    String getId();

    String getDisplayName();

    String getCategory();
}

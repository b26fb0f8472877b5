/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

/**
 * A module that reports its name and versions.
 */
public interface MetadataAware {

    String getModuleName();

    String getModuleVersion();

    String getDevkitVersion();

    String getDevkitBuild();
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.devkit.capability;

/**
 * A module that reports which capabilities it has.
 */
public interface Capabilities {

    boolean isCapableOf(ModuleCapability capability);
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.devkit.capability;

/**
 * Capabilities a module can report.
 */
public enum ModuleCapability {
    /**
     * The module takes part in the start and stop lifecycle.
     */
    LIFECYCLE_CAPABLE
}

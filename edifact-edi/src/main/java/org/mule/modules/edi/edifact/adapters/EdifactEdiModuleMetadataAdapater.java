package org.mule.modules.edi.edifact.adapters;

import org.mule.api.MetadataAware;

public class EdifactEdiModuleMetadataAdapater
    extends EdifactEdiModuleCapabilitiesAdapter
    implements MetadataAware
{

    /**
     * Fixed strings reported through MetadataAware. They change only by editing these constants.
     */
    private final static String MODULE_NAME = "EDIFACT EDI";
    private final static String MODULE_VERSION = "1.0.1";
    private final static String DEVKIT_VERSION = "3.6.0";
    private final static String DEVKIT_BUILD = "UNNAMED.2363.ef5c8a7";
    private final static String MIN_MULE_VERSION = "3.5.0";

    /**
     * Get module name
     *
     * @return A string with the module name
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Get module version
     *
     * @return A string with the module version
     */
    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * Get devkit version
     *
     * @return A string with the devkit version used
     */
    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * Get devkit build
     *
     * @return A string with the devkit build used
     */
    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

}

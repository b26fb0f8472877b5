/*
 * Reports fixed identifying strings for the module through the MetadataAware getters. Each getter
 * returns one constant field as it stands, so what the module reports never changes at run time.
 */
package org.mule.modules.edi.x12.adapters;

import org.mule.api.MetadataAware;

public class X12EdiModuleMetadataAdapater extends X12EdiModuleCapabilitiesAdapter implements MetadataAware
{
    /**
     * These constants are returned unchanged by the getters below, so editing one changes what the
     * module reports about itself.
     */
    private static final String MODULE_NAME = "X12 EDI";
    private static final String MODULE_VERSION = "1.0.0-HF1";
    private static final String DEVKIT_VERSION = "3.6.0";
    private static final String DEVKIT_BUILD = "UNNAMED.2363.ef5c8a7";
    private static final String MIN_MULE_VERSION = "3.5.0";

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

}

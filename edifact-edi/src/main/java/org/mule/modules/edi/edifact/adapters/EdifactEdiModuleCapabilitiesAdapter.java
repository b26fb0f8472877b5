/*
 * Extends the module to report its capabilities; the check answers true only for the lifecycle
 * capability and false for any other value, including null.
 */
package org.mule.modules.edi.edifact.adapters;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;
import org.mule.modules.edi.edifact.EdifactEdiModule;

public class EdifactEdiModuleCapabilitiesAdapter
    extends EdifactEdiModule
    implements Capabilities
{


    /**
     * Module Capabilities
     * 
     */
    @Override
    public boolean isCapableOf(ModuleCapability capability) {
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        return false;
    }

}

package org.mule.modules.edi.x12.adapters;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;
import org.mule.modules.edi.x12.X12EdiModule;

public class X12EdiModuleCapabilitiesAdapter extends X12EdiModule implements Capabilities
{

    /**
     * Tells whether the module supports the given capability.
     *
     * @param capability an instance of the {@link ModuleCapability} enumerator class that holds the module capabilities
     * @return true if the module is capable of the capability being asked
     */
    @Override
    public boolean isCapableOf(ModuleCapability capability) {
        // Lifecycle is the only capability reported. Any other value, null included, returns
        // false, so supporting another capability needs another branch here.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}

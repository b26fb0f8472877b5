/*
 * Takes the Mule context when it is injected and passes that context's registry to the inherited
 * setRegistry, so the module gets registry access before it is used.
 */
package org.mule.modules.edi.x12.adapters;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class X12EdiModuleInjectionAdapter extends X12EdiModuleProcessAdapter implements MuleContextAware
{

    @Override
    public void setMuleContext(MuleContext context) {
        super.setRegistry(context.getRegistry());
    }

}

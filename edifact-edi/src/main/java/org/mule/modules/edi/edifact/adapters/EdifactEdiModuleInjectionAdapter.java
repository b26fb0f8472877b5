/*
 * Wires the module to its Mule context by passing the context's registry to the inherited registry
 * setter.
 */
package org.mule.modules.edi.edifact.adapters;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class EdifactEdiModuleInjectionAdapter
    extends EdifactEdiModuleProcessAdapter
    implements MuleContextAware
{


    @Override
    public void setMuleContext(MuleContext context) {
        super.setRegistry(context.getRegistry());
    }

}

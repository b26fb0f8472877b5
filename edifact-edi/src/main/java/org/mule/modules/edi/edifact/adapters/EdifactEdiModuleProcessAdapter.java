/*
 * Adds a process template built on this adapter and a host start hook to the module's metadata
 * adapter. start runs onStart, rethrows runtime exceptions unchanged and wraps checked ones in an
 * IllegalStateException naming the module.
 */
package org.mule.modules.edi.edifact.adapters;

import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.Startable;
import org.mule.modules.edi.ModuleProcessTemplate;

/**
 * Runs operations on this module, and starts the module when the host starts it.
 */
public class EdifactEdiModuleProcessAdapter
    extends EdifactEdiModuleMetadataAdapater
    implements ProcessAdapter<EdifactEdiModuleProcessAdapter>, Startable
{

    @Override
    public <P> ProcessTemplate<P, EdifactEdiModuleProcessAdapter> getProcessTemplate() {
        return new ModuleProcessTemplate<P, EdifactEdiModuleProcessAdapter>(this);
    }

    @Override
    public void start() throws MuleException {
        try {
            onStart();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not start " + getModuleName(), e);
        }
    }

}

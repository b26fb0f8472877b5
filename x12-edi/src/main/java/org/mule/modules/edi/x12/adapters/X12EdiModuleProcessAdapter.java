/*
 * Exposes the module to the host. It hands out a process template that runs operations against
 * this adapter and answers metadata key and model requests through one X12EdiMetaData that is
 * bound to this instance when the adapter is built. On start it runs onStart, letting runtime
 * exceptions through unchanged and wrapping checked ones.
 */
package org.mule.modules.edi.x12.adapters;

import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.Startable;
import org.mule.common.DefaultResult;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.modules.edi.ModuleProcessTemplate;
import org.mule.modules.edi.x12.X12EdiMetaData;

/**
 * Runs operations on this module, answers metadata through X12EdiMetaData, and starts the module
 * when the host starts it.
 */
public class X12EdiModuleProcessAdapter extends X12EdiModuleMetadataAdapater
    implements ProcessAdapter<X12EdiModuleProcessAdapter>, ConnectorMetaDataEnabled, Startable
{

    /**
     * One metadata helper per adapter. The constructor points it back at this adapter, so its
     * answers come from this instance.
     */
    private final X12EdiMetaData metaData = new X12EdiMetaData();

    public X12EdiModuleProcessAdapter() {
        metaData.setModule(this);
    }

    @Override
    public <P> ProcessTemplate<P, X12EdiModuleProcessAdapter> getProcessTemplate() {
        return new ModuleProcessTemplate<P, X12EdiModuleProcessAdapter>(this);
    }

    @Override
    public Result<List<MetaDataKey>> getMetaDataKeys() throws Exception {
        return new DefaultResult<List<MetaDataKey>>(metaData.getMetaDataKeys());
    }

    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) throws Exception {
        return new DefaultResult<MetaData>(metaData.getMetaData(metaDataKey));
    }

    @Override
    public void start() throws MuleException {
        // Runtime exceptions are rethrown as they are, so the catch for Exception below wraps only
        // checked ones, naming the module in an IllegalStateException.
        try {
            onStart();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not start " + getModuleName(), e);
        }
    }

}

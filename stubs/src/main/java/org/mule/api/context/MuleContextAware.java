/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.context;

import org.mule.api.MuleContext;

/**
 * An object that is handed the MuleContext once it has been created.
 */
public interface MuleContextAware {

    void setMuleContext(MuleContext context);
}

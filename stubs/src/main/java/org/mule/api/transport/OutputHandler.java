/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.transport;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.api.MuleEvent;

/**
 * A payload written on demand to a stream.
 */
public interface OutputHandler {

    void write(MuleEvent event, OutputStream out) throws IOException;
}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.security.oauth.callback;

import java.util.List;

/**
 * The body of an operation, run by a process template on the module object.
 *
 * @param <P> the operation's result type
 * @param <O> the type of the module object
 */
public interface ProcessCallback<P, O> {

    P process(O object) throws Exception;

    /**
     * @return the exceptions the template should handle itself, or null for none
     */
    List<Class<? extends Exception>> getManagedExceptions();

    boolean isProtected();
}

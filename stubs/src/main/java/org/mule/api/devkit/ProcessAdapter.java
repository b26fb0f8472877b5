/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.devkit;

/**
 * A module that runs operations on itself through a process template.
 *
 * @param <O> the type of the object the operations run on
 */
public interface ProcessAdapter<O> {

    <P> ProcessTemplate<P, O> getProcessTemplate();
}

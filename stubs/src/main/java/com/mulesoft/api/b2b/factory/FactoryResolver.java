/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.factory;

/**
 * Gives the factory for a type.
 */
public interface FactoryResolver {

    /**
     * @throws IllegalArgumentException when there is no factory for the type
     */
    <T> Factory<T> getFactory(Class<T> type);
}

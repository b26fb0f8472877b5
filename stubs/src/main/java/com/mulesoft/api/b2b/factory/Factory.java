/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.factory;

/**
 * Makes new objects of one type.
 *
 * @param <T> the type made
 */
public interface Factory<T> {

    T create();
}

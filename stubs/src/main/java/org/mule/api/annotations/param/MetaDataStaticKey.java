/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.annotations.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fixed metadata key that describes an operation's result or one of its parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface MetaDataStaticKey {

    /**
     * @return the metadata key id
     */
    String type();
}

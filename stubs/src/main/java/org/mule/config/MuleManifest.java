/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.config;

/**
 * Product facts of the running host.
 */
public final class MuleManifest {
    /**
     * Version of this stand-in.
     */
    private static final String PRODUCT_VERSION = "1.0.0-stand-in";

    private MuleManifest() {
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }
}

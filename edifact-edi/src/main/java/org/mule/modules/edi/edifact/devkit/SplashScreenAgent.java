package org.mule.modules.edi.edifact.devkit;

/**
 * Agent interface
 * 
 */
public interface SplashScreenAgent {

    /**
     * Provide info
     *
     */
    void splash();

    /**
     * Get extensions count
     *
     * @return The total registerd extensions
     */
    int getExtensionsCount();
}

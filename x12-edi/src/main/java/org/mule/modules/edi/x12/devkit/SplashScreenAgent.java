/*
 * Declares two operations: splash() and an int-returning getExtensionsCount().
 */
package org.mule.modules.edi.x12.devkit;

public interface SplashScreenAgent
{
    void splash();
    int getExtensionsCount();
}

package org.mule.modules.edi.x12.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Handles the x12-edi namespace of a host config: its config element.
 */
public class X12EdiNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("config", new X12EdiModuleConfigDefinitionParser());
    }

}

package org.mule.modules.edi.edifact.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Handles the edifact-edi namespace of a host config: its config element.
 */
public class EdifactEdiNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("config", new EdifactEdiModuleConfigDefinitionParser());
    }

}

/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Startable;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads a Mule-style XML config into a MuleContext. Each element under the root is parsed by the
 * namespace handler that a META-INF/spring.handlers file on the class path names for its
 * namespace, and its definition is registered under its name attribute. The beans are then
 * created, handed the MuleContext when MuleContextAware, registered by name, and started when
 * Startable. The XML is not validated.
 */
public class XmlConfigLoader {
    private final MuleContext muleContext;

    public XmlConfigLoader(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    /**
     * @param location a file path, or else a class path resource
     * @return the beans by name, in the order of the config
     */
    public Map<String,Object> load(String location) throws MuleException {
        File file = new File(location);
        return load(file.isFile() ? new FileSystemResource(file) : new ClassPathResource(location));
    }

    /**
     * @return the beans by name, in the order of the config
     * @throws ConfigurationException when the config cannot be read or parsed, or a bean
     *     cannot be made
     * @throws MuleException when a bean fails to start
     */
    public Map<String,Object> load(Resource resource) throws MuleException {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        Map<String,Object> beans = new LinkedHashMap<String,Object>();
        try {
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
            reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
            XmlReaderContext readerContext = reader.createReaderContext(resource);
            Element root = readRoot(resource);
            BeanDefinitionParserDelegate delegate = new BeanDefinitionParserDelegate(readerContext);
            delegate.initDefaults(root, null);
            ParserContext parserContext = new ParserContext(readerContext, delegate);
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    parseElement((Element) node, readerContext, parserContext, factory);
                }
            }
            factory.preInstantiateSingletons();
            for (String name : factory.getBeanDefinitionNames()) {
                beans.put(name, factory.getBean(name));
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ConfigurationException("Cannot read config " + resource.getDescription()
                + ": " + e.getMessage(), e);
        } catch (BeansException e) {
            throw new ConfigurationException("Cannot load config " + resource.getDescription()
                + ": " + e.getMessage(), e);
        }
        for (Object bean : beans.values()) {
            if (bean instanceof MuleContextAware) {
                ((MuleContextAware) bean).setMuleContext(muleContext);
            }
        }
        for (Map.Entry<String,Object> bean : beans.entrySet()) {
            muleContext.getRegistry().registerObject(bean.getKey(), bean.getValue());
        }
        for (Object bean : beans.values()) {
            if (bean instanceof Startable) {
                ((Startable) bean).start();
            }
        }
        return beans;
    }

    private static Element readRoot(Resource resource)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        InputStream in = resource.getInputStream();
        try {
            return builderFactory.newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    /**
     * Has the element's namespace handler parse it and registers the definition under the
     * element's name, which the parser sets when the element has none.
     */
    private static void parseElement(Element element, XmlReaderContext readerContext,
        ParserContext parserContext, DefaultListableBeanFactory factory)
        throws ConfigurationException
    {
        String namespace = element.getNamespaceURI();
        NamespaceHandler handler = (namespace == null) ? null
            : readerContext.getNamespaceHandlerResolver().resolve(namespace);
        if (handler == null) {
            throw new ConfigurationException("No namespace handler on the class path for <"
                + element.getTagName() + "> in namespace " + namespace);
        }
        BeanDefinition definition = handler.parse(element, parserContext);
        if (definition != null) {
            factory.registerBeanDefinition(element.getAttribute("name"), definition);
        }
    }
}

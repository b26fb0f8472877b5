/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.security.oauth.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the parsers that turn a connector's config element into a bean definition.
 */
public abstract class AbstractDevkitBasedDefinitionParser implements BeanDefinitionParser {
    /**
     * Attribute set on a definition whose element's children are not to be parsed as beans.
     */
    public static final String NO_RECURSE_ATTRIBUTE = "noRecurse";

    /**
     * Numbers the names given to unnamed elements.
     */
    private static final AtomicInteger UNNAMED_COUNT = new AtomicInteger();

    /**
     * Turns one element into a value.
     *
     * @param <T> the type of the value
     */
    public interface ParseDelegate<T> {
        T parse(Element element);
    }

    /**
     * An element without a name gets one derived from its local name, such as "config-1".
     */
    protected void parseConfigName(Element element) {
        if (element.getAttribute("name").isEmpty()) {
            element.setAttribute("name", localName(element) + "-" + UNNAMED_COUNT.incrementAndGet());
        }
    }

    /**
     * A present, non-empty attribute becomes the value of the property.
     */
    protected void parseProperty(BeanDefinitionBuilder builder, Element element,
        String attributeName, String propertyName)
    {
        String value = element.getAttribute(attributeName);
        if (!value.isEmpty()) {
            builder.addPropertyValue(propertyName, value);
        }
    }

    /**
     * When the element has a child named parentElementName, the property becomes the list of
     * what the delegate makes of each of that child's children named childElementName.
     */
    protected <T> void parseListAndSetProperty(Element element, BeanDefinitionBuilder builder,
        String fieldName, String parentElementName, String childElementName,
        ParseDelegate<T> delegate)
    {
        Element parent = childElement(element, parentElementName);
        if (parent != null) {
            List<T> values = new ArrayList<T>();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ((node instanceof Element)
                    && childElementName.equals(localName((Element) node)))
                {
                    values.add(delegate.parse((Element) node));
                }
            }
            builder.addPropertyValue(fieldName, values);
        }
    }

    /**
     * Sets "initialise" as the init method when the class has it public and without arguments.
     */
    protected void setInitMethodIfNeeded(BeanDefinitionBuilder builder, Class<?> clazz) {
        if (hasNoArgMethod(clazz, "initialise")) {
            builder.setInitMethodName("initialise");
        }
    }

    /**
     * Sets "dispose" as the destroy method when the class has it public and without arguments.
     */
    protected void setDestroyMethodIfNeeded(BeanDefinitionBuilder builder, Class<?> clazz) {
        if (hasNoArgMethod(clazz, "dispose")) {
            builder.setDestroyMethodName("dispose");
        }
    }

    protected void setNoRecurseOnDefinition(BeanDefinition definition) {
        definition.setAttribute(NO_RECURSE_ATTRIBUTE, Boolean.TRUE);
    }

    private static boolean hasNoArgMethod(Class<?> clazz, String name) {
        try {
            clazz.getMethod(name);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static String localName(Element element) {
        return (element.getLocalName() != null) ? element.getLocalName() : element.getTagName();
    }

    private static Element childElement(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && name.equals(localName((Element) node))) {
                return (Element) node;
            }
        }
        return null;
    }
}

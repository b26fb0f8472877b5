/*
 * Turns the connector's config XML element into a Spring bean definition for the injection adapter
 * class. parse reads the config name and gets a builder from getBeanDefinitionBuilder. It then
 * copies each recognised attribute and the schema list onto the builder, adds init and destroy
 * methods if the adapter needs them, and marks the finished definition as not to recurse. The
 * builder step is where an unsupported Mule runtime surfaces: if the adapter class cannot be
 * loaded, the error is logged with the running Mule version and rethrown as a Spring parsing
 * exception.
 */
package org.mule.modules.edi.edifact.config;

import org.mule.config.MuleManifest;
import org.mule.modules.edi.edifact.adapters.EdifactEdiModuleInjectionAdapter;
import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.parsing.Location;
import org.springframework.beans.factory.parsing.Problem;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class EdifactEdiModuleConfigDefinitionParser
    extends AbstractDevkitBasedDefinitionParser
{

    /**
     * Shared by all instances and used only to report an unsupported Mule runtime.
     */
    private static Logger logger = LoggerFactory.getLogger(EdifactEdiModuleConfigDefinitionParser.class);

    @SuppressWarnings({
        "deprecation",
        "unchecked",
        "rawtypes"
    })
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        parseConfigName(element);
        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        // Each config element yields one adapter instance, shared by every reference to that bean.
        builder.setScope("singleton");
        // In every call below, the attribute name and the property name are identical, so an XML
        // attribute maps directly to the adapter property of the same name.
        parseProperty(builder, element, "useB2BProvider", "useB2BProvider");
        // The arguments name the schemas attribute and property and the schema child element; the
        // delegate below supplies the value of each list entry.
        parseListAndSetProperty(element, builder, "schemas", "schemas", "schema", new AbstractDevkitBasedDefinitionParser.ParseDelegate<String>() {


            // Uses the DOM text content of the element, which includes text from any descendants
            // and is not trimmed.
            public String parse(Element element) {
                return element.getTextContent();
            }

        }
        );
        parseProperty(builder, element, "interchangeIdSelf", "interchangeIdSelf");
        parseProperty(builder, element, "interchangeIdQualifierSelf", "interchangeIdQualifierSelf");
        parseProperty(builder, element, "groupIdSelf", "groupIdSelf");
        parseProperty(builder, element, "groupIdQualifierSelf", "groupIdQualifierSelf");
        parseProperty(builder, element, "interchangeIdPartner", "interchangeIdPartner");
        parseProperty(builder, element, "interchangeIdQualifierPartner", "interchangeIdQualifierPartner");
        parseProperty(builder, element, "groupIdPartner", "groupIdPartner");
        parseProperty(builder, element, "groupIdQualifierPartner", "groupIdQualifierPartner");
        // Parse checks, delimiters, uniqueness rules and send options all follow the same
        // one-to-one mapping, so adding a config attribute means adding one more line like these.
        parseProperty(builder, element, "invalidCharacterInValueFail", "invalidCharacterInValueFail");
        parseProperty(builder, element, "stringSubstitutionChar", "stringSubstitutionChar");
        parseProperty(builder, element, "delimiterUsage", "delimiterUsage");
        parseProperty(builder, element, "dataSeparator", "dataSeparator");
        parseProperty(builder, element, "componentSeparator", "componentSeparator");
        parseProperty(builder, element, "repetitionSeparator", "repetitionSeparator");
        parseProperty(builder, element, "segmentTerminator", "segmentTerminator");
        parseProperty(builder, element, "releaseCharacter", "releaseCharacter");
        parseProperty(builder, element, "valueLengthErrorFail", "valueLengthErrorFail");
        parseProperty(builder, element, "wrongValuesRepeatsFail", "wrongValuesRepeatsFail");
        parseProperty(builder, element, "unknownSegmentFail", "unknownSegmentFail");
        parseProperty(builder, element, "segmentOutOfOrderFail", "segmentOutOfOrderFail");
        parseProperty(builder, element, "unusedSegmentPresentFail", "unusedSegmentPresentFail");
        parseProperty(builder, element, "wrongSegmentsRepeatsFail", "wrongSegmentsRepeatsFail");
        parseProperty(builder, element, "requireUniqueInterchangeReferences", "requireUniqueInterchangeReferences");
        parseProperty(builder, element, "requireUniqueGroupNumbers", "requireUniqueGroupNumbers");
        parseProperty(builder, element, "requireUniqueMessageNumbers", "requireUniqueMessageNumbers");
        parseProperty(builder, element, "characterEncoding", "characterEncoding");
        parseProperty(builder, element, "sendSyntaxVersion", "sendSyntaxVersion");
        parseProperty(builder, element, "lineEnding", "lineEnding");
        parseProperty(builder, element, "alwaysSendUNA", "alwaysSendUNA");
        parseProperty(builder, element, "sendGroups", "sendGroups");
        parseProperty(builder, element, "sendUniqueGroupNumbers", "sendUniqueGroupNumbers");
        parseProperty(builder, element, "sendUniqueMessageNumbers", "sendUniqueMessageNumbers");
        parseProperty(builder, element, "initialInterchangeNumber", "initialInterchangeNumber");
        parseProperty(builder, element, "initialGroupNumber", "initialGroupNumber");
        parseProperty(builder, element, "initialMessageNumber", "initialMessageNumber");
        parseProperty(builder, element, "ackRequested", "ackRequested");
        parseProperty(builder, element, "defaultTestIndicator", "defaultTestIndicator");
        // Lifecycle hooks are chosen from the adapter class itself, the same class the builder was
        // created for.
        setInitMethodIfNeeded(builder, EdifactEdiModuleInjectionAdapter.class);
        setDestroyMethodIfNeeded(builder, EdifactEdiModuleInjectionAdapter.class);
        BeanDefinition definition = builder.getBeanDefinition();
        // Takes the finished definition rather than the builder, so it must come after
        // getBeanDefinition.
        setNoRecurseOnDefinition(definition);
        return definition;
    }

    /**
     * Returns a root builder for the adapter class or throws; it never returns null, because the
     * only failure path ends in a throw.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        BeanDefinitionBuilder builderres = null;
        try {
            // Naming the adapter's class literal makes the class load here, so a runtime that
            // lacks a class it depends on fails with NoClassDefFoundError at this point rather
            // than later.
            builderres = BeanDefinitionBuilder.rootBeanDefinition(EdifactEdiModuleInjectionAdapter.class.getName());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            String muleVersion = "";
            // Reading the version is best-effort: any exception is logged and swallowed, so the
            // parsing exception below is still thrown.
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception ignored) {
                logger.error("Problem while reading mule version");
            }
            logger.error("Cannot launch the mule app, the configuration [config] within the connector [edifact-edi] is not supported in mule " + muleVersion);
            // The Problem carries the config resource as its location and the original error as
            // its cause, so Spring reports which file failed and why.
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the configuration [config] within the connector [edifact-edi] is not supported in mule " + muleVersion, new Location(parserContext.getReaderContext().getResource()), null, noClassDefFoundError));
        }
        return builderres;
    }

}

/*
 * Turns the connector's config XML element into a singleton Spring bean definition for
 * X12EdiModuleInjectionAdapter. parse reads the config name, gets a builder from
 * getBeanDefinitionBuilder, and copies the schema list and each attribute onto bean properties of
 * the same name. It then asks for init and destroy methods and marks the definition before
 * returning it. If the adapter class can't be loaded in the running Mule, the builder step turns
 * the NoClassDefFoundError into a BeanDefinitionParsingException that names the Mule version.
 */
package org.mule.modules.edi.x12.config;

import org.mule.config.MuleManifest;
import org.mule.modules.edi.x12.adapters.X12EdiModuleInjectionAdapter;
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

public class X12EdiModuleConfigDefinitionParser extends AbstractDevkitBasedDefinitionParser {

    private static Logger logger = LoggerFactory.getLogger(X12EdiModuleConfigDefinitionParser.class);

    /**
     * The order is fixed: the builder must exist before any property is set. The init and destroy
     * hooks are added after the properties, and the definition is built and marked last, so later
     * changes to the builder would not reach the returned definition.
     */
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {

        parseConfigName(element);

        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        // Singleton scope means each config element yields one module instance, which every
        // reference to that config shares.
        builder.setScope("singleton");

        // Collects the text of each schema child element into the schemas bean property. Here
        // "schemas" serves both as the property name and as the wrapping element name.
        parseListAndSetProperty(element, builder, "schemas", "schemas", "schema", new ParseDelegate<String>() {

            @Override
            public String parse(Element element) {
                // getTextContent returns all descendant text with its whitespace untouched, and
                // nothing here trims it.
                return element.getTextContent();
            }
        });
        // In every call below, the XML attribute name and the bean property name are the same
        // string. A new config option therefore needs one line here with both names matching the
        // adapter's property.
        parseProperty(builder, element, "useB2BProvider", "useB2BProvider");
        parseProperty(builder, element, "interchangeIdQualifierSelf", "interchangeIdQualifierSelf");
        parseProperty(builder, element, "interchangeIdSelf", "interchangeIdSelf");
        parseProperty(builder, element, "groupIdSelf", "groupIdSelf");
        parseProperty(builder, element, "interchangeIdQualifierPartner", "interchangeIdQualifierPartner");
        parseProperty(builder, element, "interchangeIdPartner", "interchangeIdPartner");
        parseProperty(builder, element, "groupIdPartner", "groupIdPartner");
        parseProperty(builder, element, "characterEncoding", "characterEncoding");
        parseProperty(builder, element, "stringCharacterSet", "stringCharacterSet");
        parseProperty(builder, element, "stringSubstitutionChar", "stringSubstitutionChar");
        parseProperty(builder, element, "versionIdentifierSuffix", "versionIdentifierSuffix");
        parseProperty(builder, element, "valueLengthErrorFail", "valueLengthErrorFail");
        parseProperty(builder, element, "invalidCharacterInValueFail", "invalidCharacterInValueFail");
        parseProperty(builder, element, "wrongValuesRepeatsFail", "wrongValuesRepeatsFail");
        parseProperty(builder, element, "unknownsSegmentFail", "unknownsSegmentFail");
        parseProperty(builder, element, "segmentOutOfOrderFail", "segmentOutOfOrderFail");
        parseProperty(builder, element, "unusedSegmentPresentFail", "unusedSegmentPresentFail");
        parseProperty(builder, element, "wrongSegmentsRepeatsFail", "wrongSegmentsRepeatsFail");
        parseProperty(builder, element, "reportSegmentErrors", "reportSegmentErrors");
        parseProperty(builder, element, "requireUniqueInterchangeNumbers", "requireUniqueInterchangeNumbers");
        parseProperty(builder, element, "requireUniqueGroupNumbers", "requireUniqueGroupNumbers");
        parseProperty(builder, element, "requireUniqueTransactionNumbers", "requireUniqueTransactionNumbers");
        parseProperty(builder, element, "generate999Acks", "generate999Acks");
        parseProperty(builder, element, "includeFASchema", "includeFASchema");
        parseProperty(builder, element, "dataSeparator", "dataSeparator");
        parseProperty(builder, element, "componentSeparator", "componentSeparator");
        parseProperty(builder, element, "repetitionSeparator", "repetitionSeparator");
        parseProperty(builder, element, "segmentTerminator", "segmentTerminator");
        parseProperty(builder, element, "lineEnding", "lineEnding");
        parseProperty(builder, element, "sendUniqueGroupNumbers", "sendUniqueGroupNumbers");
        parseProperty(builder, element, "sendUniqueTransactionNumbers", "sendUniqueTransactionNumbers");
        parseProperty(builder, element, "implementationConventionReference", "implementationConventionReference");
        parseProperty(builder, element, "initialInterchangeNumber", "initialInterchangeNumber");
        parseProperty(builder, element, "initialGroupNumber", "initialGroupNumber");
        parseProperty(builder, element, "initialSetNumber", "initialSetNumber");
        parseProperty(builder, element, "ackRequested", "ackRequested");
        parseProperty(builder, element, "defaultUsageIndicator", "defaultUsageIndicator");
        // The hooks are looked up on the adapter class, because that is the bean class the builder
        // was created for.
        setInitMethodIfNeeded(builder, X12EdiModuleInjectionAdapter.class);
        setDestroyMethodIfNeeded(builder, X12EdiModuleInjectionAdapter.class);

        BeanDefinition definition = builder.getBeanDefinition();

        setNoRecurseOnDefinition(definition);

        return definition;
    }

    /**
     * The class literal is resolved inside the try block, so a NoClassDefFoundError from the
     * adapter or a class it needs is caught here instead of aborting parsing with a raw error.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {

        try {
            return BeanDefinitionBuilder.rootBeanDefinition(X12EdiModuleInjectionAdapter.class.getName());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            // The version stays empty if the manifest lookup fails. In that case the messages end
            // with "in mule " and no version, and parsing still fails with the same exception.
            String muleVersion = "";
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception e) {
                logger.error("Problem while reading mule version");
            }

            logger.error("Cannot launch the mule app, the configuration [config] within the connector [x12-edi] is not supported in mule " + muleVersion);

            // The Problem points at the resource being parsed and keeps the original
            // NoClassDefFoundError as its cause, so the real missing class stays visible in the
            // stack trace.
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the configuration [" + "config" + "] within the connector [x12-edi] is not supported in mule " +
                    muleVersion, new Location(parserContext.getReaderContext().getResource()), null, noClassDefFoundError));
        }
    }


}

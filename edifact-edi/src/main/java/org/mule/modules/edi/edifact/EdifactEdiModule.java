/*
 * Reads and writes EDIFACT interchanges for a Mule flow, configured either from this module's own
 * properties or, when useB2BProvider is set, from configs that a B2B provider returns for each
 * sender/receiver pair. onStart loads the CONTRL schema and, in local mode, copies the current
 * properties into an EdifactConfig that every later write reuses. read picks the delimiters and an
 * envelope handler, runs EdifactInterchangeParser and, in provider mode, stores the inbound
 * transmission session as a flow variable. write resolves party ids, the config and the
 * delimiters, and fills header defaults into the caller's map. It then returns an OutputHandler
 * that attaches structure schemas, numbers interchanges, groups and messages, writes the output
 * and, in provider mode, tracks the outbound transmission.
 */
package org.mule.modules.edi.edifact;

import com.lanteren.df.edi.lexical.EdiConstants;
import com.lanteren.df.edi.lexical.EdifactConstants;
import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.EdiSchemaVersion;
import com.lanteren.df.edi.schema.EdifactInterchangeException;
import com.lanteren.df.edi.schema.EdifactInterchangeParser;
import com.lanteren.df.edi.schema.EdifactNumberProvider;
import com.lanteren.df.edi.schema.EdifactSchemaDefs;
import com.lanteren.df.edi.schema.EdifactSchemaWriter;
import com.lanteren.df.edi.schema.EdifactWriterConfig;
import com.lanteren.df.edi.schema.SchemaJavaValues;
import com.mulesoft.api.b2b.B2BProviderException;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.transmission.Transmission;
import com.mulesoft.api.b2b.transmission.TransmissionSession;
import com.mulesoft.api.b2b.transmission.TransmissionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.mule.api.MuleEvent;
import org.mule.api.annotations.param.MetaDataStaticKey;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.transport.OutputHandler;
import org.mule.modules.edi.BaseEdiModule;
import org.mule.modules.edi.TapOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration lives in fields with setters, several of which validate as the value is set;
 * getRegistry hands the injected registry to BaseEdiModule, and the remaining work runs through
 * onStart, read and write.
 */
public class EdifactEdiModule extends BaseEdiModule {

    private static final Logger logger = LoggerFactory.getLogger(EdifactEdiModule.class);

    /**
     * Each constant pairs the Java charset used for bytes with the EDIFACT syntax identifier
     * passed to EdifactWriterConfig. The two ASCII levels share one charset and differ only in
     * their identifier, while the ISO constants look up their identifier in EDIFACT_CHARSETS by
     * code.
     */
    public static enum EdifactCharacterEncoding {
        ASCII_A("ASCII Level A", EdifactConstants.LEVELA),
        ASCII_B("ASCII Level B", EdifactConstants.LEVELB),
        ISO8859_1("ISO-8859-1", EdifactConstants.LEVELC),
        ISO8859_2("ISO-8859-2", EdifactConstants.EDIFACT_CHARSETS.get("UNOD")),
        ISO8859_3("ISO-8859-3", EdifactConstants.EDIFACT_CHARSETS.get("UNOG")),
        ISO8859_4("ISO-8859-4", EdifactConstants.EDIFACT_CHARSETS.get("UNOH")),
        ISO8859_5("ISO-8859-5", EdifactConstants.EDIFACT_CHARSETS.get("UNOE")),
        ISO8859_6("ISO-8859-6", EdifactConstants.EDIFACT_CHARSETS.get("UNOI")),
        ISO8859_7("ISO-8859-7", EdifactConstants.EDIFACT_CHARSETS.get("UNOF")),
        ISO8859_8("ISO-8859-8", EdifactConstants.EDIFACT_CHARSETS.get("UNOJ")),
        ISO8859_9("ISO-8859-9", EdifactConstants.EDIFACT_CHARSETS.get("UNOK")),
        UTF8("UTF-8", EdifactConstants.LEVELY);
        public final Charset characterSet;
        public final EdifactConstants.SyntaxIdentifier syntaxIdentifier;

        /**
         * A name starting with "ASCII" uses EdiConstants.ASCII_CHARSET without a lookup, since it
         * is not a Charset name. Any other name goes to Charset.forName, and if that throws, the
         * stack trace is printed and the constant still initializes with a null characterSet.
         */
        private EdifactCharacterEncoding(String name, EdifactConstants.SyntaxIdentifier syntax) {
            if (name.startsWith("ASCII")) {
                this.characterSet = EdiConstants.ASCII_CHARSET;
            } else {
                Charset chset = null;
                try {
                    chset = Charset.forName(name);
                } catch(Throwable e) {
                    e.printStackTrace();
                }
                this.characterSet = chset;
            }
            this.syntaxIdentifier = syntax;
        }
    }

    /**
     * read honours the specified delimiters only under USE_SPECIFIED_FOR_ALL. write uses the
     * configured delimiters under any mode except USE_DEFAULTS, but only when the map carries none
     * of its own.
     */
    public static enum EdifactDelimiterUsage {
        USE_DEFAULTS("Use default delimiters from standard"),
        USE_SPECIFIED_FOR_WRITES("Use specified delimiters for writes"),
        USE_SPECIFIED_FOR_ALL("Use specified delimiters for reads and writes");
        public final String text;

        private EdifactDelimiterUsage(String msg) {
            this.text = msg;
        }

        /**
         * Returns the display text, not the constant name; Enum.valueOf elsewhere still needs the
         * constant name.
         */
        @Override
        public String toString() {
            return this.text;
        }

    }

    /*
     * Use global b2b provider to configure this module
     */
    private Boolean useB2BProvider = Boolean.FALSE;

    /**
     * Schema names handed to BaseEdiModule through the getSchemas override.
     */
    private List<String> schemas;

    /**
     * "Self" ids are the receiver keys in read's provider query and the sender values in write;
     * "Partner" ids take the opposite role.
     */
    private String interchangeIdQualifierSelf;
    private String interchangeIdSelf;
    private String groupIdQualifierSelf;
    private String groupIdSelf;
    private String interchangeIdQualifierPartner;
    private String interchangeIdPartner;
    private String groupIdQualifierPartner;
    private String groupIdPartner;

    /**
     * Copied into the EdifactConfig; write passes it to EdifactWriterConfig.
     */
    private boolean invalidCharacterInValueFail;

    /**
     * When null, write passes -1 to EdifactWriterConfig in place of a substitution character.
     */
    private Character stringSubstitutionChar;

    /**
     * Consulted in both local and provider mode, since write reads this field even when the config
     * comes from the provider.
     */
    private EdifactDelimiterUsage delimiterUsage;

    /**
     * The five delimiter fields are joined in the fixed order data, component, repetition, segment
     * terminator, release into a five-character string for the parser and the writer.
     */
    private Character dataSeparator;

    private Character componentSeparator;

    private Character repetitionSeparator;

    private Character segmentTerminator;

    private Character releaseCharacter;

    /**
     * Read-side failure flags; this class only copies them into the local EdifactConfig in
     * createLocalEdifactConfig.
     */
    private boolean valueLengthErrorFail;

    private boolean wrongValuesRepeatsFail;

    private boolean unknownSegmentFail;

    private boolean segmentOutOfOrderFail;

    private boolean unusedSegmentPresentFail;

    private boolean wrongSegmentsRepeatsFail;

    /**
     * Uniqueness requirements, likewise only copied into the local EdifactConfig.
     */
    private boolean requireUniqueInterchangeReferences;

    private boolean requireUniqueGroupNumbers;

    private boolean requireUniqueMessageNumbers;

    /**
     * Supplies both the charset and the syntax identifier to the writer.
     */
    private EdifactCharacterEncoding characterEncoding;

    private EdifactConstants.SyntaxVersion sendSyntaxVersion;

    private BaseEdiModule.SegmentWhitespace lineEnding;

    private boolean alwaysSendUNA;

    private boolean sendGroups;

    private boolean sendUniqueGroupNumbers;

    private boolean sendUniqueMessageNumbers;

    /**
     * The three initial numbers are strings; nextInterchange resets the group and message counters
     * to them, and nextGroup resets the message counter.
     */
    private String initialInterchangeNumber;

    private String initialGroupNumber;

    private String initialMessageNumber;

    private boolean ackRequested;

    /**
     * Written to the interchange header's test key as a one-character string, only when the map
     * has no value there.
     */
    private Character defaultTestIndicator;

    /**
     * Field injection; setRegistry allows the same value to be set by hand.
     */
    @Inject
    private MuleRegistry registry;
    public void setRegistry(MuleRegistry registry) {
        this.registry = registry;
    }
    @Override
    protected MuleRegistry getRegistry() {
        return this.registry;
    }

    /**
     * The CONTRL schema is loaded for sendSyntaxVersion, so that property must be set before
     * start. The local config is built before doStart, and because it copies field values, setter
     * calls made after start do not reach write.
     */
    public void onStart() throws Exception {
        loadSchemas(Collections.singletonList(EdifactSchemaDefs.contrlMsg(sendSyntaxVersion)),
                new EdiSchemaVersion(EdiSchema.convertEdiForm("EDIFACT"), "D00A"));
        if(!useB2BProvider) { // otherwise the configs are loaded on demand
            edifactConfig = createLocalEdifactConfig();
        }
        doStart();
    }

    /**
     * Stays null in provider mode; write reads it only when useB2BProvider is false.
     */
    private EdifactConfig edifactConfig;

    /**
     * In provider mode the payload bytes come from the event message, so ediContent only has to be
     * non-null there; in local mode ediContent is parsed directly.
     */
    @Inject
    @MetaDataStaticKey(type = "InMessage")
    public Map<String, Object> read(InputStream ediContent, MuleEvent event) throws Exception {
        // Checked first, before any provider lookup or parsing.
        if(ediContent == null) {
            throw new RuntimeException("Couldn't get the file");
        }

        // Stays null unless delimiters are configured for this path.
        String delims = null;
        Map<String, Object> result;

        if(useB2BProvider) {
            loadB2BProvider();

            QueryObject configQueryObject = queryObjectFactory.create();
            // The provider is queried only when both interchange ids are set; otherwise delims
            // stays null and the parser is built without explicit delimiters.
            if(getInterchangeIdSelf() != null && getInterchangeIdPartner() != null) {
                // Inbound, this module is the receiver and the partner is the sender.
                configQueryObject.put("interchangeReceiverId", getInterchangeIdSelf());
                configQueryObject.put("interchangeReceiverIdQualifier", getInterchangeIdQualifierSelf());
                configQueryObject.put("applicationReceiverId", getGroupIdSelf());
                configQueryObject.put("applicationReceiverIdQualifier", getGroupIdQualifierSelf());

                configQueryObject.put("interchangeSenderId", getInterchangeIdPartner());
                configQueryObject.put("interchangeSenderIdQualifier", getInterchangeIdQualifierPartner());
                configQueryObject.put("applicationSenderId", getGroupIdPartner());
                configQueryObject.put("applicationSenderIdQualifier", getGroupIdQualifierPartner());
                Config b2bProviderConfig = getB2BProviderConfig(configQueryObject, Direction.INBOUND);
                if(b2bProviderConfig == null) {
                    throw new Exception(
                            "Queried registered B2B Provider for EDIFACT read config but none was found. Check your configuration. Lookup key used was: "
                                    + configQueryObject.toString());
                }
                // Takes the first character of each provider value; a missing key throws
                // NullPointerException and an empty value throws StringIndexOutOfBoundsException.
                delims =
                        new String(new char[] { b2bProviderConfig.get("dataSeparator").toString().charAt(0),
                                b2bProviderConfig.get("componentSeparator").toString().charAt(0),
                                b2bProviderConfig.get("repetitionSeparator").toString().charAt(0),
                                b2bProviderConfig.get("segmentTerminator").toString().charAt(0),
                                b2bProviderConfig.get("releaseCharacter").toString().charAt(0) });
            }

            // The same byte array feeds both the parser and trackInboundTransmission.
            byte[] payload = event.getMessage().getPayloadAsBytes();
            EdifactInterchangeParser parser =
                    new EdifactInterchangeParser(new ByteArrayInputStream(payload), delims,
                            new B2BProviderEnvelopeHandler(b2bProvider, this));
            result = parse(parser);

            TransmissionSession transmissionSession =
                    trackInboundTransmission(event, payload, result, TransmissionType.EDIFACT);
            // Same flow variable name that the OutputHandler sets on writes.
            event.setFlowVariable("b2bTransmissionSession", transmissionSession);

        } else {
            // charValue unboxes each getter, so any separator left null throws
            // NullPointerException here.
            if(delimiterUsage == EdifactDelimiterUsage.USE_SPECIFIED_FOR_ALL) {
                delims =
                        new String(new char[] { getDataSeparator().charValue(), getComponentSeparator().charValue(),
                                getRepetitionSeparator().charValue(), getSegmentTerminator().charValue(),
                                getReleaseCharacter().charValue() });
            }
            EdifactInterchangeParser parser =
                    new EdifactInterchangeParser(ediContent, delims, new DirectEnvelopeHandler(this));
            result = parse(parser);
        }
        return result;
    }

    /**
     * Validation and header defaults run now, at call time; the bytes are produced only when the
     * returned handler's write runs. The caller's map is changed in place.
     */
    @Inject
    public OutputHandler write(@MetaDataStaticKey(type = "OutMessage") Map<String, Object> map, String interSelfIdent,
            String interSelfQual, String grpSelfIdent, String grpSelfQual, String interPartnerIdent,
            String interPartnerQual, String grpPartnerIdent, String grpPartnerQual, MuleEvent event) throws Exception {
        // Each id and qualifier is resolved by nonnull from the call argument and the configured
        // property, and the resolved values are used for the query, the header and tracking.
        final String selectedInterchangeIdSelf = nonnull(interSelfIdent, this.interchangeIdSelf);
        final String selectedInterchangeIdQualifierSelf = nonnull(interSelfQual, this.interchangeIdQualifierSelf);
        final String selectedGroupIdSelf = nonnull(grpSelfIdent, this.groupIdSelf);
        final String selectedGroupIdQualifierSelf = nonnull(grpSelfQual, this.groupIdQualifierSelf);
        final String selectedInterchangeIdPartner = nonnull(interPartnerIdent, this.interchangeIdPartner);
        final String selectedInterchangeIdQualifierPartner = nonnull(interPartnerQual, this.interchangeIdQualifierPartner);
        final String selectedGroupIdPartner = nonnull(grpPartnerIdent, this.groupIdPartner);
        final String selectedGroupIdQualifierPartner = nonnull(grpPartnerQual, this.groupIdQualifierPartner);

        EdifactConfig writeEdifactConfig;

        if(useB2BProvider) {
            loadB2BProvider();
            // When several message types are present, getMessageType returns the last one it
            // iterates over.
            String messageType = getMessageType(map);

            QueryObject queryObject = queryObjectFactory.create();
            queryObject.put("interchangeSenderId", selectedInterchangeIdSelf);
            queryObject.put("interchangeSenderIdQualifier", selectedInterchangeIdQualifierSelf);

            queryObject.put("applicationSenderId", selectedGroupIdSelf);
            queryObject.put("applicationSenderIdQualifier", selectedGroupIdQualifierSelf);

            queryObject.put("interchangeReceiverId", selectedInterchangeIdPartner);
            queryObject.put("interchangeReceiverIdQualifier", selectedInterchangeIdQualifierPartner);

            queryObject.put("applicationReceiverId", selectedGroupIdPartner);
            queryObject.put("applicationReceiverIdQualifier", selectedGroupIdQualifierPartner);

            // The version comes from the combined schema, uppercased, so the lookup key does not
            // depend on its case.
            queryObject.put("version", getCombinedSchema().ediVersion().version().toUpperCase());
            if(messageType != null) {
                queryObject.put("messageType", messageType);
            }
            Config b2bProviderConfig = getB2BProviderConfig(queryObject, Direction.OUTBOUND);

            if(b2bProviderConfig == null) {
                throw new Exception(
                        "Queried registered B2B Provider for EDIFACT write config but none was found. Check your configuration. Lookup key used was: "
                                + queryObject.toString());
            }
            // The provider config is mapped afresh on every write call.
            writeEdifactConfig = mapB2BProviderWriteConfigToEdifactConfig(b2bProviderConfig);
        } else {
            writeEdifactConfig = edifactConfig;
        }

        // Delimiters carried in the map take precedence over the config and must be exactly five
        // characters.
        String delims = (String) map.get(SchemaJavaValues.delimiterCharacters());
        if(delims == null) {
            if(delimiterUsage == EdifactDelimiterUsage.USE_DEFAULTS) {
                // using default delimiters (null defaults to defaults)
            } else {
                // using the config delimiters
                delims =
                        new String(new char[] { writeEdifactConfig.getDataSeparator().charValue(),
                                writeEdifactConfig.getComponentSeparator().charValue(),
                                writeEdifactConfig.getRepetitionSeparator().charValue(),
                                writeEdifactConfig.getSegmentTerminator().charValue(),
                                writeEdifactConfig.getReleaseCharacter().charValue() });
            }
        } else {
            if(delims.length() != 5) {
                throw new IllegalArgumentException(SchemaJavaValues.delimiterCharacters()
                        + " value must be 5 characters: '" + delims + "'");
            }
        }

        // The five delimiters must be pairwise distinct. A letter or digit is rejected, except a
        // 'U' (unused) repetition separator. For example, "+:*'?" passes, while "++*'?" fails on
        // the second '+'.
        if(delims != null) {
            Set<Character> chars = new HashSet<Character>();
            for(int i = 0; i < 5; ++i) {
                char delim = delims.charAt(i);
                if((Character.isAlphabetic(delim) || Character.isDigit(delim)) && (i != 2 || delim != 'U')) {
                    throw new IllegalArgumentException("Invalid delimiter character: '" + delim + "'");
                }
                if(!chars.add(delim)) {
                    throw new IllegalArgumentException("Duplicate delimiter character: '" + delim + "'");
                }
            }
        }

        // Copied into a final local so the anonymous handler can capture it.
        final String useDelims = delims;

        /*
         * Populate things like qualifiers, ids, etc., to the interchange object
         * if they're not already there
         */
        @SuppressWarnings("unchecked")
        Map<String, Object> imap = (Map<String, Object>) map.get(SchemaJavaValues.interchangeKey());
        // When absent, a new interchange map is created and stored back into the caller's map, so
        // the defaults below persist there.
        if(imap == null) {
            imap = new HashMap<String, Object>();
            map.put(SchemaJavaValues.interchangeKey(), imap);
        }

        // Filled only when absent: "1" when acknowledgment is requested, otherwise "0".
        if(!imap.containsKey(EdifactSchemaDefs.interHeadAckreqKey())) {
            imap.put(EdifactSchemaDefs.interHeadAckreqKey(), writeEdifactConfig.isAckRequested() ? "1" : "0");
        }
        // Sender and recipient qualifiers and ids are filled from the resolved values through
        // setNullDefault.
        setNullDefault(EdifactSchemaDefs.interHeadSenderQualKey(), selectedInterchangeIdQualifierSelf, imap);
        setNullDefault(EdifactSchemaDefs.interHeadSenderIdentKey(), selectedInterchangeIdSelf, imap);
        setNullDefault(EdifactSchemaDefs.interHeadRecipientQualKey(), selectedInterchangeIdQualifierPartner, imap);
        setNullDefault(EdifactSchemaDefs.interHeadRecipientIdentKey(), selectedInterchangeIdPartner, imap);
        if(writeEdifactConfig.getDefaultTestIndicator() != null) {
            setNullDefault(EdifactSchemaDefs.interHeadTestKey(),
                    new String(new char[] { writeEdifactConfig.getDefaultTestIndicator().charValue() }), imap);
        }

        // One Transmission is created per returned handler, only in provider mode; it stays null
        // otherwise, which is what the checks below test.
        return new OutputHandler() {
            final Transmission transmission = useB2BProvider ? transmissionFactory.create() : null;

            @Override
            public void write(MuleEvent onWriteEvent, OutputStream output) throws IOException {
                // Receives a copy of the written bytes only in provider mode, through
                // TapOutputStream; in local mode it stays empty and unused.
                ByteArrayOutputStream tapStream = new ByteArrayOutputStream();

                int subChar =
                        writeEdifactConfig.getStringSubstitutionChar() == null ? -1 : writeEdifactConfig
                                .getStringSubstitutionChar().charValue();
                // The encoding constant supplies both the syntax identifier and the charset, so a
                // constant whose charset lookup failed passes a null charset here. useDelims may
                // be null under USE_DEFAULTS.
                EdifactWriterConfig config =
                        new EdifactWriterConfig(writeEdifactConfig.getCharacterEncoding().syntaxIdentifier,
                                writeEdifactConfig.getSendSyntaxVersion(),
                                writeEdifactConfig.isInvalidCharacterInValueFail(), true, subChar, '.',
                                writeEdifactConfig.getCharacterEncoding().characterSet, useDelims,
                                writeEdifactConfig.getLineEnding().whitespace, writeEdifactConfig.isAlwaysSendUNA());

                // The messages map nests version key, then message type key, then a list of
                // message maps. A null messages entry throws NullPointerException here.
                @SuppressWarnings("unchecked")
                Map<String, Object> verMap = (Map<String, Object>) map.get(EdifactSchemaDefs.messagesMap());
                for(final String vkey : verMap.keySet()) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> msgMap = (Map<String, Object>) verMap.get(vkey);
                    for(final String tkey : msgMap.keySet()) {
                        @SuppressWarnings("unchecked")
                        final List<Map<String, Object>> msgs = (List<Map<String, Object>>) msgMap.get(tkey);
                        // Empty lists are skipped, so no schema lookup happens for a type with no
                        // messages.
                        if(!msgs.isEmpty()) {
                            // Looked up once per version and type pair, then put into every
                            // message of that list under the structure schema key.
                            final EdiSchema.Structure structure =
                                    getStructureSchema(writeEdifactConfig.getSendSyntaxVersion().code(), vkey, tkey);
                            for(Map<String, Object> set : msgs) {
                                set.put(SchemaJavaValues.structureSchema(), structure);
                            }
                        }
                    }
                }

                // A new number provider is built on each handler write, so groupNum and messageNum
                // begin null and are set by the first nextInterchange.
                EdifactSchemaWriter writer =
                        new EdifactSchemaWriter(useB2BProvider ? new TapOutputStream(output,
                                tapStream) : output, new EdifactNumberProvider() {

                            String groupNum;
                            String messageNum;

                            @Override
                            public String contextToken(String senderId, String senderQual, String receiverId,
                                    String receiverQual) {
                                // Concatenates the four parts without a separator; for example,
                                // sender "A", qualifier "14", receiver "B" and qualifier "ZZ" give
                                // "A14BZZ".
                                return senderId + senderQual + receiverId + receiverQual;
                            }

                            // Each interchange resets the group and message counters to their
                            // initial values and takes its reference from getNextString, keyed by
                            // the context token with 14 as the last argument.
                            @Override
                            public String nextInterchange(String context) {
                                groupNum = writeEdifactConfig.getInitialGroupNumber();
                                messageNum = writeEdifactConfig.getInitialMessageNumber();
                                String interchangeControlReference =
                                        getNextString(context, writeEdifactConfig.getInitialInterchangeNumber(), 14);
                                // Only in provider mode is the reference recorded on the
                                // transmission.
                                if(transmission != null) {
                                    transmission.put("interchangeControlReference", interchangeControlReference);
                                }
                                return interchangeControlReference;
                            }

                            // The message counter restarts with every group. In unique mode the
                            // key joins the context and the group parties with '*', for example
                            // "A14BZZ*G1*X*G2*Y", so it differs from the interchange key.
                            @Override
                            public String nextGroup(String context, String senderId,
                                    String senderQual, String receiverId, String receiverQual) {
                                messageNum = writeEdifactConfig.getInitialMessageNumber();
                                if(writeEdifactConfig.isSendUniqueGroupNumbers()) {
                                    return getNextString(context + "*" + senderId + "*" + senderQual + "*"
                                            + receiverId + "*" + receiverQual,
                                            writeEdifactConfig.getInitialGroupNumber(), 14);
                                } else {
                                    // The current value is returned before incrementing, so the
                                    // first group in each interchange gets the initial group
                                    // number.
                                    String number = groupNum;
                                    groupNum = incrementString(groupNum, 18);
                                    return number;
                                }
                            }

                            @Override
                            public String nextMessage(String context, String msgType, String msgVersion,
                                    String msgRelease, String agency) {
                                // Unique mode takes the number from getNextString under the context
                                // plus '+', apart from the interchange counter. Otherwise the
                                // per-group counter is incremented, so numbering restarts in each group.
                                if(writeEdifactConfig.isSendUniqueMessageNumbers()) {
                                    return getNextString(context + "+",
                                            writeEdifactConfig.getInitialMessageNumber(), 14);
                                } else {
                                    // The current value is returned before incrementing, so the
                                    // first message of each group gets the initial message number.
                                    String number = messageNum;
                                    messageNum = incrementString(messageNum, 18);
                                    return number;
                                }
                            }
                        }, config);
                // get() blocks until the writer finishes, so a write failure propagates before any
                // tracking happens.
                writer.write(map).get();

                // Tracking happens only after a complete write, and any exception it throws is
                // logged rather than rethrown.
                try {
                    if(transmission != null) {
                        transmission.put("edi", map);

                        // add the transmission.filename from the muleevent, if
                        // there.
                        String filename = (String) onWriteEvent.getMessage().getInboundProperty("originalFilename");
                        if(filename != null)
                        {
                            transmission.put("filename", filename);
                        }
                        // The tapped copy of exactly the bytes sent to output.
                        transmission.put("content", tapStream.toByteArray());

                        // Records the ids resolved when the handler was created, not any values
                        // read back from the written map.
                        transmission.put("interchangeSenderId", selectedInterchangeIdSelf);
                        transmission.put("interchangeSenderIdQualifier", selectedInterchangeIdQualifierSelf);
                        transmission.put("applicationSenderId", selectedGroupIdSelf);
                        transmission.put("applicationSenderIdQualifier", selectedGroupIdQualifierSelf);
                        transmission.put("interchangeReceiverId", selectedInterchangeIdPartner);
                        transmission.put("interchangeReceiverIdQualifier", selectedInterchangeIdQualifierPartner);
                        transmission.put("applicationReceiverId", selectedGroupIdPartner);
                        transmission.put("applicationReceiverIdQualifier", selectedGroupIdQualifierPartner);

                        // The session is stored under the same flow variable name that read uses.
                        TransmissionSession transmissionSession = trackTransmission(b2bProvider, onWriteEvent, Direction.OUTBOUND, transmission, TransmissionType.EDIFACT);
                        onWriteEvent.setFlowVariable("b2bTransmissionSession", transmissionSession);
                    }
                } catch(Exception e) {
                    logger.error(e.getMessage(), e);
                    // failing to track shouldn't stop the processor
                }
            }
        };
    }

    /**
     * Checks the length first, then each character, which must index a true entry in chflags.
     * Characters at or beyond the array's length are rejected. For example, with maxl 4, "ABCDE"
     * fails on length alone. A null text throws NullPointerException. The text is returned
     * unchanged so a setter can assign the result directly.
     */
    protected String validateStringProperty(String text, int maxl, boolean[] chflags, String name) {
        int length = text.length();
        if(length > maxl) {
            throw new IllegalArgumentException("Value '" + text + "' too long for " + name);
        }
        for(int i = 0; i < length; ++i) {
            char chr = text.charAt(i);
            if(chr >= chflags.length || !chflags[chr]) {
                throw new IllegalArgumentException("Character '" + chr + "' not allowed in string value " + name);
            }
        }
        return text;
    }

    /**
     * Accepts 0 through 99999999999999, the largest 14-digit number, and returns the value
     * unchanged.
     */
    protected long validateNumberProperty(long number, String name) {
        if(number > 99999999999999L) {
            throw new IllegalArgumentException("Value '" + number + "' too large for " + name);
        }
        if(number < 0L) {
            throw new IllegalArgumentException("Value for " + name + " must be positive");
        }
        return number;
    }

    /**
     * Custom processor get/set.
     */
    @Override
    public List<String> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<String> schemas) {
        this.schemas = schemas;
    }

    public String getInterchangeIdQualifierSelf() {
        return interchangeIdQualifierSelf;
    }

    /**
     * Qualifiers allow at most 4 characters and ids at most 35, all from the level B character
     * set; a null value throws NullPointerException.
     */
    public void setInterchangeIdQualifierSelf(String interchangeIdQualifierSelf) {
        this.interchangeIdQualifierSelf =
                validateStringProperty(interchangeIdQualifierSelf, 4, EdifactConstants.levelBCharacterSet,
                        "interchangeIdQualifierSelf");
    }

    public String getInterchangeIdSelf() {
        return interchangeIdSelf;
    }

    public void setInterchangeIdSelf(String interchangeIdSelf) {
        this.interchangeIdSelf =
                validateStringProperty(interchangeIdSelf, 35, EdifactConstants.levelBCharacterSet,
                        "interchangeIdSelf");
    }

    public String getInitialInterchangeNumber() {
        return initialInterchangeNumber;
    }

    public String getGroupIdSelf() {
        return groupIdSelf;
    }

    public void setGroupIdSelf(String groupIdSelf) {
        this.groupIdSelf =
                validateStringProperty(groupIdSelf, 35, EdifactConstants.levelBCharacterSet, "groupIdSelf");
    }

    public String getInterchangeIdQualifierPartner() {
        return interchangeIdQualifierPartner;
    }

    public void setInterchangeIdQualifierPartner(String interchangeIdQualifierPartner) {
        this.interchangeIdQualifierPartner =
                validateStringProperty(interchangeIdQualifierPartner, 4, EdifactConstants.levelBCharacterSet,
                        "interchangeIdQualifierPartner");
    }

    public String getInterchangeIdPartner() {
        return interchangeIdPartner;
    }

    public void setInterchangeIdPartner(String interchangeIdPartner) {
        this.interchangeIdPartner =
                validateStringProperty(interchangeIdPartner, 35, EdifactConstants.levelBCharacterSet,
                        "interchangeIdPartner");
    }

    public String getGroupIdPartner() {
        return groupIdPartner;
    }

    public void setGroupIdPartner(String groupIdPartner) {
        this.groupIdPartner =
                validateStringProperty(groupIdPartner, 35, EdifactConstants.levelBCharacterSet, "groupIdPartner");
    }

    public boolean getAckRequested() {
        return ackRequested;
    }

    public void setAckRequested(boolean ackRequested) {
        this.ackRequested = ackRequested;
    }

    public Character getDefaultTestIndicator() {
        return defaultTestIndicator;
    }

    public void setDefaultTestIndicator(Character defaultTestIndicator) {
        this.defaultTestIndicator = defaultTestIndicator;
    }

    // -- Read modes

    public boolean getValueLengthErrorFail() {
        return valueLengthErrorFail;
    }

    public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
        this.valueLengthErrorFail = valueLengthErrorFail;
    }

    // -- Write modes

    public Character getStringSubstitutionChar() {
        return stringSubstitutionChar;
    }

    public void setStringSubstitutionChar(Character stringSubstitutionChar) {
        // Validated through validateSeparator, the same check applied to the separators.
        this.stringSubstitutionChar = validateSeparator(stringSubstitutionChar, "stringSubstitutionChar");
    }

    // -- Schema validations

    public boolean getInvalidCharacterInValueFail() {
        return invalidCharacterInValueFail;
    }

    public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail) {
        this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    }

    public boolean getWrongValuesRepeatsFail() {
        return wrongValuesRepeatsFail;
    }

    public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail) {
        this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    }

    public boolean getUnknownSegmentFail() {
        return unknownSegmentFail;
    }

    public void setUnknownSegmentFail(boolean unknownSegmentFail) {
        this.unknownSegmentFail = unknownSegmentFail;
    }

    public boolean getSegmentOutOfOrderFail() {
        return segmentOutOfOrderFail;
    }

    public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail) {
        this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    }

    public boolean getUnusedSegmentPresentFail() {
        return unusedSegmentPresentFail;
    }

    public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail) {
        this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    }

    public boolean getWrongSegmentsRepeatsFail() {
        return wrongSegmentsRepeatsFail;
    }

    public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail) {
        this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    }

    public boolean isRequireUniqueInterchangeReferences() {
        return requireUniqueInterchangeReferences;
    }

    public void setRequireUniqueInterchangeReferences(boolean requireUniqueInterchangeReferences) {
        this.requireUniqueInterchangeReferences = requireUniqueInterchangeReferences;
    }

    public boolean isRequireUniqueGroupNumbers() {
        return requireUniqueGroupNumbers;
    }

    public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers) {
        this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
    }

    public boolean isRequireUniqueMessageNumbers() {
        return requireUniqueMessageNumbers;
    }

    public void setRequireUniqueMessageNumbers(boolean requireUniqueMessageNumbers) {
        this.requireUniqueMessageNumbers = requireUniqueMessageNumbers;
    }

    public boolean isSendUniqueMessageNumbers() {
        return sendUniqueMessageNumbers;
    }

    public void setSendUniqueMessageNumbers(boolean sendUniqueMessageNumbers) {
        this.sendUniqueMessageNumbers = sendUniqueMessageNumbers;
    }

    public boolean isSendUniqueGroupNumbers() {
        return sendUniqueGroupNumbers;
    }

    public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers) {
        this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
    }

    public EdifactDelimiterUsage getDelimiterUsage() {
        return delimiterUsage;
    }

    public void setDelimiterUsage(EdifactDelimiterUsage delimiterUsage) {
        this.delimiterUsage = delimiterUsage;
    }

    public Character getDataSeparator() {
        return dataSeparator;
    }

    public void setDataSeparator(Character dataSeparator) {
        this.dataSeparator = validateSeparator(dataSeparator, "dataSeparator");
    }

    public Character getComponentSeparator() {
        return componentSeparator;
    }

    public void setComponentSeparator(Character componentSeparator) {
        this.componentSeparator = validateSeparator(componentSeparator, "componentSeparator");
    }

    public Character getRepetitionSeparator() {
        return repetitionSeparator;
    }

    /**
     * 'U' bypasses validateSeparator, matching the exemption write grants a 'U' at the repetition
     * position; a null argument throws NullPointerException on charValue.
     */
    public void setRepetitionSeparator(Character repetitionSeparator) {
        this.repetitionSeparator =
                (repetitionSeparator.charValue() == 'U') ? repetitionSeparator : validateSeparator(
                        repetitionSeparator, "repetitionSeparator");
    }

    public Character getSegmentTerminator() {
        return segmentTerminator;
    }

    public void setSegmentTerminator(Character segmentTerminator) {
        this.segmentTerminator = validateSeparator(segmentTerminator, "segmentTerminator");
    }

    public Character getReleaseCharacter() {
        return releaseCharacter;
    }

    /**
     * Stored without validateSeparator; write's letter, digit and duplicate check still covers it
     * whenever it is among the five delimiters.
     */
    public void setReleaseCharacter(Character releaseCharacter) {
        this.releaseCharacter = releaseCharacter;
    }

    public BaseEdiModule.SegmentWhitespace getLineEnding() {
        return lineEnding;
    }

    public void setLineEnding(BaseEdiModule.SegmentWhitespace lineEnding) {
        this.lineEnding = lineEnding;
    }

    public boolean isAlwaysSendUNA() {
        return alwaysSendUNA;
    }

    public void setAlwaysSendUNA(boolean alwaysSendUNA) {
        this.alwaysSendUNA = alwaysSendUNA;
    }

    public String getGroupIdQualifierSelf() {
        return groupIdQualifierSelf;
    }

    public void setGroupIdQualifierSelf(String groupIdQualifierSelf) {
        this.groupIdQualifierSelf = groupIdQualifierSelf;
    }

    public String getGroupIdQualifierPartner() {
        return groupIdQualifierPartner;
    }

    public void setGroupIdQualifierPartner(String groupIdQualifierPartner) {
        this.groupIdQualifierPartner = groupIdQualifierPartner;
    }

    public EdifactCharacterEncoding getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(EdifactCharacterEncoding characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public EdifactConstants.SyntaxVersion getSendSyntaxVersion() {
        return sendSyntaxVersion;
    }

    public void setSendSyntaxVersion(EdifactConstants.SyntaxVersion sendSyntaxVersion) {
        this.sendSyntaxVersion = sendSyntaxVersion;
    }

    public boolean isSendGroups() {
        return sendGroups;
    }

    public void setSendGroups(boolean sendGroups) {
        this.sendGroups = sendGroups;
    }

    public String getInitialGroupNumber() {
        return initialGroupNumber;
    }

    public void setInitialGroupNumber(String initialGroupNumber) {
        this.initialGroupNumber = initialGroupNumber;
    }

    public String getInitialMessageNumber() {
        return initialMessageNumber;
    }

    public void setInitialMessageNumber(String initialMessageNumber) {
        this.initialMessageNumber = initialMessageNumber;
    }

    public void setInitialInterchangeNumber(String initialInterchangeNumber) {
        this.initialInterchangeNumber = initialInterchangeNumber;
    }

    /**
     * CONTRL uses the built-in definitions: the version 4 form when the syntax code equals
     * VERSION4's code, otherwise version 3. Any other set id is loaded with getSchema under
     * "EDIFACT".
     */
    protected EdiSchema.Structure getStructureSchema(String syntax, String version, String setId) {
        if(setId.equals("CONTRL")) {
            return EdifactConstants.SyntaxVersion.VERSION4.code().equals(syntax) ? EdifactSchemaDefs.transCONTRLv4() : EdifactSchemaDefs.transCONTRLv3();
        } else {
            return getSchema("EDIFACT", version, setId);
        }
    }

    /**
     * Copies every property into a new config, the read-side flags included, and is called only
     * from onStart in local mode.
     */
    private EdifactConfig createLocalEdifactConfig() throws Exception {
        EdifactConfig edifactConfig = new EdifactConfig();
        edifactConfig.setAckRequested(ackRequested);
        edifactConfig.setAlwaysSendUNA(alwaysSendUNA);
        edifactConfig.setCharacterEncoding(characterEncoding);
        edifactConfig.setComponentSeparator(componentSeparator);
        edifactConfig.setDataSeparator(dataSeparator);
        edifactConfig.setDefaultTestIndicator(defaultTestIndicator);
        edifactConfig.setInitialGroupNumber(initialGroupNumber);
        edifactConfig.setInitialInterchangeNumber(initialInterchangeNumber);
        edifactConfig.setInitialMessageNumber(initialMessageNumber);
        edifactConfig.setInvalidCharacterInValueFail(invalidCharacterInValueFail);
        edifactConfig.setLineEnding(lineEnding);
        edifactConfig.setReleaseCharacter(releaseCharacter);
        edifactConfig.setRepetitionSeparator(repetitionSeparator);
        edifactConfig.setRequireUniqueGroupNumbers(requireUniqueGroupNumbers);
        edifactConfig.setRequireUniqueInterchangeReferences(requireUniqueInterchangeReferences);
        edifactConfig.setRequireUniqueMessageNumbers(requireUniqueMessageNumbers);
        edifactConfig.setSegmentOutOfOrderFail(segmentOutOfOrderFail);
        edifactConfig.setSegmentTerminator(segmentTerminator);
        edifactConfig.setSendGroups(sendGroups);
        edifactConfig.setSendSyntaxVersion(sendSyntaxVersion);
        edifactConfig.setSendUniqueGroupNumbers(sendUniqueGroupNumbers);
        edifactConfig.setSendUniqueMessageNumbers(sendUniqueMessageNumbers);
        edifactConfig.setStringSubstitutionChar(stringSubstitutionChar);
        edifactConfig.setUnknownSegmentFail(unknownSegmentFail);
        edifactConfig.setUnusedSegmentPresentFail(unusedSegmentPresentFail);
        edifactConfig.setValueLengthErrorFail(valueLengthErrorFail);
        edifactConfig.setWrongSegmentsRepeatsFail(wrongSegmentsRepeatsFail);
        edifactConfig.setWrongValuesRepeatsFail(wrongValuesRepeatsFail);
        return edifactConfig;
    }

    /**
     * Wraps B2BProviderException in EdifactInterchangeException; since this method declares no
     * checked exception, that type must be unchecked. A null result means no config was found, and
     * the callers turn that into an exception.
     */
    protected Config getB2BProviderConfig(QueryObject configQueryObject, Direction direction) {
        try {
            return b2bProvider.getConfig(ConfigType.EDIFACT, direction, configQueryObject);
        } catch(B2BProviderException e) {
            throw new EdifactInterchangeException(null, e.getMessage(), e);
        }
    }

    /**
     * Only the test indicator and substitution character are optional. Every other key must be
     * present, or toString throws NullPointerException. Character values use their first character
     * only. Enum values must match a constant name exactly. Boolean.valueOf yields true only for
     * "true", ignoring case. The flag key is "alwaysSendUna", not the property name. Only
     * write-side settings are mapped here, with invalidCharacterInValueFail as the one validation
     * flag.
     */
    private EdifactConfig mapB2BProviderWriteConfigToEdifactConfig(Config ediB2BProviderConfig) throws Exception {
        EdifactConfig edifactConfig = new EdifactConfig();
        if(ediB2BProviderConfig.get("defaultTestIndicator") != null) {
            edifactConfig.setDefaultTestIndicator(ediB2BProviderConfig.get("defaultTestIndicator")
                    .toString().charAt(0));
        }
        if(ediB2BProviderConfig.get("stringSubstitutionChar") != null) {

            edifactConfig.setStringSubstitutionChar(ediB2BProviderConfig.get("stringSubstitutionChar").toString()
                    .charAt(0));
        }
        edifactConfig.setSendSyntaxVersion(Enum.valueOf(EdifactConstants.SyntaxVersion.class, ediB2BProviderConfig.get(
                "sendSyntaxVersion").toString()));
        edifactConfig.setAckRequested(Boolean.valueOf(ediB2BProviderConfig.get("ackRequested").toString()));
        edifactConfig.setDataSeparator(ediB2BProviderConfig.get("dataSeparator").toString().charAt(0));
        edifactConfig.setComponentSeparator(ediB2BProviderConfig.get("componentSeparator").toString()
                .charAt(0));
        edifactConfig.setInitialGroupNumber(ediB2BProviderConfig.get("initialGroupNumber").toString());
        edifactConfig.setInitialInterchangeNumber(ediB2BProviderConfig.get("initialInterchangeNumber").toString());
        edifactConfig.setInitialMessageNumber(ediB2BProviderConfig.get("initialMessageNumber").toString());
        edifactConfig.setSendGroups(Boolean.valueOf(ediB2BProviderConfig.get("sendGroups").toString()));
        edifactConfig.setSendUniqueGroupNumbers(Boolean.valueOf(ediB2BProviderConfig.get("sendUniqueGroupNumbers")
                .toString()));
        edifactConfig.setSendUniqueMessageNumbers(Boolean.valueOf(ediB2BProviderConfig.get("sendUniqueMessageNumbers")
                .toString()));
        edifactConfig.setReleaseCharacter(ediB2BProviderConfig.get("releaseCharacter").toString()
                .charAt(0));
        edifactConfig.setLineEnding(Enum.valueOf(BaseEdiModule.SegmentWhitespace.class, ediB2BProviderConfig
                .get("lineEnding").toString()));
        edifactConfig.setSegmentTerminator(ediB2BProviderConfig.get("segmentTerminator").toString()
                .charAt(0));
        edifactConfig.setAlwaysSendUNA(Boolean.valueOf(ediB2BProviderConfig.get("alwaysSendUna").toString()));
        edifactConfig.setCharacterEncoding(Enum.valueOf(EdifactCharacterEncoding.class, ediB2BProviderConfig.get(
                "characterEncoding").toString()));
        edifactConfig.setRepetitionSeparator(ediB2BProviderConfig.get("repetitionSeparator").toString()
                .charAt(0));
        edifactConfig.setInvalidCharacterInValueFail(Boolean.valueOf(ediB2BProviderConfig.get(
                "invalidCharacterInValueFail").toString()));
        return edifactConfig;
    }

    public Boolean getUseB2BProvider() {
        return useB2BProvider;
    }

    public void setUseB2BProvider(Boolean useB2BProvider) {
        this.useB2BProvider = useB2BProvider;
    }

    /**
     * Blocks on get() until parsing completes and returns the parsed map.
     */
    private Map<String, Object> parse(EdifactInterchangeParser parser) {
        return parser.parse().get();
    }

    /**
     * Keeps overwriting messageType, so it returns the last type key seen, or null when there are
     * no messages. With types "INVOIC" and "ORDERS" present, the result depends on the maps'
     * iteration order.
     */
    private String getMessageType(Map edifact) {
        Map<String, Map<String, List>> messagesByVersionRelease = (Map<String, Map<String, List>>) edifact.get(EdifactSchemaDefs.messagesMap());
        String messageType = null;
        for(Map.Entry<String, Map<String, List>> messagesByVersionReleaseEntry : messagesByVersionRelease.entrySet()) {
            for(Map.Entry<String, List> messagesByMessageType : messagesByVersionReleaseEntry.getValue().entrySet()) {
                messageType = messagesByMessageType.getKey();
            }
        }
        return messageType;
    }
}

/*
 * Reads X12 interchanges into nested maps and writes nested maps back out as X12. Settings come
 * either from this module's own properties or, when the B2B provider flag is on, from a provider
 * lookup made on each call. onStart loads the schemas, optionally adding the 997 or 999
 * acknowledgment structure, and in local mode copies the properties into the X12Config that write
 * relies on, so it has to run before read or write. read hands the input to an
 * X12InterchangeParser with an envelope handler chosen by mode. write fills missing envelope
 * values into the caller's map, checks the delimiters, and returns an OutputHandler that numbers
 * and serializes the interchange, tracking it in B2B mode.
 */
package org.mule.modules.edi.x12;

import com.lanteren.df.edi.lexical.X12Constants;
import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.EdiSchemaVersion;
import com.lanteren.df.edi.schema.SchemaJavaValues;
import com.lanteren.df.edi.schema.X12Acknowledgment;
import com.lanteren.df.edi.schema.X12InterchangeParser;
import com.lanteren.df.edi.schema.X12NumberProvider;
import com.lanteren.df.edi.schema.X12SchemaDefs;
import com.lanteren.df.edi.schema.X12SchemaWriter;
import com.lanteren.df.edi.schema.X12WriterConfig;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.transmission.Transmission;
import com.mulesoft.api.b2b.transmission.TransmissionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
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
 * X12 Support for Mule
 */
public class X12EdiModule extends BaseEdiModule {

	/**
	 * Lists the text encodings an interchange may be read or written in. Each constant holds its
	 * resolved Charset, which read passes to the parser and write passes to X12WriterConfig.
	 */
	public enum X12CharacterEncoding {
		ASCII("ASCII"),
		ISO8859_1("ISO-8859-1"),
		IBM1047("IBM1047"),
		UTF8("UTF-8");
		public final Charset characterSet;
		X12CharacterEncoding(String name) {
			// Charset.forName runs when the enum class is first initialised, so every listed
			// charset name must be supported by the running JVM or the enum fails to load.
			characterSet = Charset.forName(name);
		}
	}
	
	/**
	 * Used only by the returned OutputHandler, to log failures while recording an outbound
	 * transmission.
	 */
	private static final Logger logger = LoggerFactory.getLogger(X12EdiModule.class);

	/**
	 * Write settings for local mode, built once by onStart from this module's fields. It stays
	 * null while the B2B provider is in use, because write then builds its settings from the
	 * provider on each call.
	 */
	private X12Config x12Config;
	
	private List<String> schemas;
	
	/**
	 * Chooses between local settings and a B2B provider lookup in onStart, read and write;
	 * defaults to false, meaning local mode.
	 */
	private Boolean useB2BProvider = false;
	
	private String interchangeIdQualifierSelf;
	
	private String interchangeIdSelf;
	
	private String groupIdSelf;
	
	private String interchangeIdQualifierPartner;
	
	private String interchangeIdPartner;
	
	private String groupIdPartner;
	
	/**
	 * read takes the parser's charset straight from this field in both modes, so it must be set
	 * before read is called, even when write settings come from the provider.
	 */
	private X12CharacterEncoding characterEncoding;

	/**
	 * Character restriction for string values when writing; it reaches X12WriterConfig through
	 * X12Config.
	 */
	private X12Constants.CharacterRestriction stringCharacterSet;

	/**
	 * Optional; null means no substitution character, which write encodes as -1 for
	 * X12WriterConfig.
	 */
	private Character stringSubstitutionChar;

	private String versionIdentifierSuffix;
	
	private boolean valueLengthErrorFail;
	
	private boolean invalidCharacterInValueFail;
	
	private boolean wrongValuesRepeatsFail;
	
	private boolean unknownsSegmentFail;
	
	private boolean segmentOutOfOrderFail;
	
	private boolean unusedSegmentPresentFail;
	
	private boolean wrongSegmentsRepeatsFail;
	
	private boolean reportSegmentErrors;
	
	private boolean requireUniqueInterchangeNumbers;
	private boolean requireUniqueGroupNumbers;
	private boolean requireUniqueTransactionNumbers;
	private boolean generate999Acks;
	private boolean includeFASchema;
	
	/**
	 * When the map supplies no delimiter string, write joins the four delimiters in the order
	 * data, component, repetition, segment terminator.
	 */
	private Character dataSeparator;
	
	private Character componentSeparator;
	
	private Character repetitionSeparator;
	
	private Character segmentTerminator;
	
	private SegmentWhitespace lineEnding;

	private boolean sendUniqueGroupNumbers;
	
	private boolean sendUniqueTransactionNumbers;
	
	private String implementationConventionReference;
	
	/**
	 * The three initial numbers seed control numbering in write's number provider; their setters
	 * keep each one between 0 and 999999999.
	 */
	private int initialInterchangeNumber;
	
	private int initialGroupNumber;
	
	private int initialSetNumber;
	
	private boolean ackRequested;
	
	/**
	 * The setter accepts only 'I', 'P' or 'T'; write uses this as the interchange usage indicator
	 * when the map has none.
	 */
	private Character defaultUsageIndicator;

	/**
	 * Injected field; setRegistry allows supplying it directly, and getRegistry exposes it to the
	 * base module.
	 */
	@Inject
	private MuleRegistry registry;
	
	public void setRegistry(MuleRegistry registry) {
		this.registry = registry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MuleRegistry getRegistry() {
		return registry;
	}
	
	/**
	 * Loads schemas and, in local mode, builds the X12Config that write reads; write in local mode
	 * depends on this having run.
	 */
	public void onStart() throws Exception {
		// Schemas are loaded with X12 version 005010 as the default version.
		EdiSchemaVersion dfltVersion = new EdiSchemaVersion(EdiSchema.convertEdiForm("X12"), "005010");
		if(includeFASchema) {
			// When includeFASchema is set, exactly one acknowledgment structure is added to the
			// loaded schemas: 999 if generate999Acks is set, 997 otherwise.
			List<EdiSchema.Structure> list = Collections.singletonList(generate999Acks ? X12Acknowledgment.trans999() : X12Acknowledgment.trans997());
			loadSchemas(list, dfltVersion);
		} else {
			loadSchemas(null, dfltVersion);
		}
		//if b2bprovider is being used we can't get config until read/write
		if(!useB2BProvider) {
			// Copies the current property values; writes in local mode then take their settings
			// from this object, not from the module's fields.
			x12Config = createLocalX12Config();
		}
		
		super.doStart();
	}
	
	/**
	 * Read/Parse an X12 Document
	 *
	 * @param ediContent The raw data containing the EDI document
	 * @return EDI document represented as a map
	 * @throws Exception
	 */
	@Inject
	@MetaDataStaticKey(type = "InMessage")
	public Map<String, Object> read(InputStream ediContent, MuleEvent event) throws Exception {
		// A null stream fails at once with a RuntimeException, before any mode-specific work.
		if (ediContent == null) {
			throw new RuntimeException("Couldn't get the file");
		}

		Map<String, Object> parsedX12 = null;
		// In this branch the ediContent argument is not read; the bytes come from the event's
		// message payload, and the same array feeds the parser and the tracking record.
		if (useB2BProvider) {
			// The provider is loaded on each read; the envelope handler built below receives that
			// provider together with this module.
			loadB2BProvider();
			//get a copy of the content so it can be both parsed and tracked
			byte[] payload = event.getMessage().getPayloadAsBytes();
			
			X12InterchangeParser parser = new X12InterchangeParser(new ByteArrayInputStream(payload), characterEncoding.characterSet, 
					new B2BProviderEnvelopeHandler(b2bProvider, this));
			parsedX12 = parse(parser);
			
			// Tracking runs after parse returns and is given both the raw payload bytes and the
			// parsed map.
			trackInboundTransmission(event, payload, parsedX12, TransmissionType.X12);
		} else {
			// Local mode parses the supplied stream directly, with an envelope handler built from
			// this module alone.
			X12InterchangeParser parser = new X12InterchangeParser(ediContent, characterEncoding.characterSet, new DirectEnvelopeHandler(this));
			parsedX12 = parse(parser);
		}
		
		return parsedX12;
	}

	/**
	 * Write/Generate an X12 Document
	 *
	 * @param map The EDI document represented as a map
	 * @param interIdQualSelf interchange id  x12 qualifier
	 * @param interIdSelf interchange id
	 * @param grpIdSelf group id
	 * @param interIdQualPartner partner interchange id  x12 qualifier
	 * @param interIdPartner partner interchange id
	 * @param grpIdPartner partner group id
	 * @return handler that writes the interchange document
	 * @throws Exception
	 */
	@Inject
	public OutputHandler write(@MetaDataStaticKey(type = "OutMessage")	final Map<String, Object> map,
            final String interIdQualSelf, final String interIdSelf, final String grpIdSelf,
            final String interIdQualPartner, final String interIdPartner, final String grpIdPartner,
            final MuleEvent event)
            throws Exception {
		
                
		// Each of the six party identifiers is resolved from the operation argument and the
		// matching configured property through nonnull. The resolved values feed the provider
		// lookup, the envelope defaults and the outbound tracking record alike.
		final String selectedInterIdQualSelf = nonnull(interIdQualSelf, this.interchangeIdQualifierSelf);
		final String selectedInterIdSelf = nonnull(interIdSelf, this.interchangeIdSelf);
		final String selectedGrpIdSelf = nonnull(grpIdSelf, this.groupIdSelf);
		final String selectedInterIdQualPartner = nonnull(interIdQualPartner, this.interchangeIdQualifierPartner);
		final String selectedInterIdPartner = nonnull(interIdPartner, this.interchangeIdPartner);
		final String selectedGrpIdPartner = nonnull(grpIdPartner, this.groupIdPartner);

		final X12Config writeX12Config;
		
		// B2B mode builds a fresh X12Config for every call from the provider's outbound X12
		// config, found by the resolved sender and receiver identifiers and the interchange
		// version.
		if (useB2BProvider) {
			loadB2BProvider();
			QueryObject queryObject = queryObjectFactory.create();
			queryObject.put("applicationSenderCode", selectedGrpIdSelf);
			queryObject.put("interchangeSenderId", selectedInterIdSelf);
			queryObject.put("interchangeSenderQualifierId", selectedInterIdQualSelf);
			queryObject.put("applicationReceiverCode", selectedGrpIdPartner);
			queryObject.put("interchangeReceiverId", selectedInterIdPartner);
			queryObject.put("interchangeReceiverQualifierId", selectedInterIdQualPartner);
			// The first five characters of the combined schema version form this key; for example
			// "005010" gives "00501", the same value later written as the interchange control
			// version.
			queryObject.put("interchangeControlVersionNumber", getCombinedSchema().ediVersion().version().substring(0,5));
			Config ediB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12,	Direction.OUTBOUND, queryObject);
			if (ediB2BProviderConfig != null) {
				writeX12Config = mapB2BProviderWriteConfigToX12Config(ediB2BProviderConfig);
			} else {
				// A missing provider config stops the write before the map is touched, and the
				// message carries the query that was used.
				throw new Exception("Queried registered B2B Provider for X12 write config but none was found. Check your configuration. Lookup key used was: " + queryObject.toString());
			}
		} else {
			// Local mode uses the settings built in onStart.
			writeX12Config = x12Config;
		}
		
		// A delimiter string in the map overrides the configured delimiters for this call only.
		// Its characters are read by position as data, component, repetition and segment
		// terminator.
		String delims = (String) map.get(SchemaJavaValues.delimiterCharacters());
		if(delims == null) {
			//default to configured in case user changes programmatically through config map but doesn't update the X12Config
			//no per  transaction config for individual characters for now
			delims=new String(new char[]{writeX12Config.getDataSeparator(), writeX12Config.getComponentSeparator(),
					writeX12Config.getRepetitionSeparator(), writeX12Config.getSegmentTerminator()});
		} else if(delims.length() != 4) {
			throw new IllegalArgumentException(SchemaJavaValues.delimiterCharacters()+" value must be 4 characters: '"+delims+"'");
		}
		Set<Character> chars = new HashSet<Character>();
		// Worked cases: "*:U~" passes because 'U' is at index 2. "U*:~" fails on the 'U' at index
		// 0. "*:^*" fails when the set rejects the second '*'.
		for(int i=0;i<4;i++) {
			char delim = delims.charAt(i);
			//letters and digits are not allowed, except 'U' as repetition separator
			if((Character.isAlphabetic(delim) || Character.isDigit(delim)) && (i!=2 || delim!='U')) {
				throw new IllegalArgumentException("Invalid delimiter character: '"+delim+"'");
			}
			// HashSet.add returns false for a character already added, which is how a repeated
			// delimiter is caught.
			if(!chars.add(delim)) {
				throw new IllegalArgumentException("Duplicate delimiter character: '"+delim+"'");
			}
		}
		
		// A final copy, so the anonymous OutputHandler can capture the validated string.
		final String useDelims = delims;
		
		// Missing group and interchange maps are created and stored back into the caller's map.
		// The defaults filled in below therefore become part of the map the writer serializes, and
		// the caller's map is changed in place.
		Map<String, Object> gmap = (Map<String, Object>) map.get(SchemaJavaValues.groupKey());
		if(gmap  == null) {
			gmap = new HashMap<String, Object>();
			map.put(SchemaJavaValues.groupKey(), gmap);
		}
		
		Map<String, Object> imap = (Map<String, Object>) map.get(SchemaJavaValues.interchangeKey());
		if(imap == null) {
			imap = new HashMap<String, Object>();
			map.put(SchemaJavaValues.interchangeKey(), imap);
		}
		
		// Defaults are set only for keys the map lacks, so values already in the map win over
		// configured ones. The acknowledgment flag becomes "1" when acknowledgments are requested
		// and "0" otherwise.
		if (!imap.containsKey(X12SchemaDefs.interAckRequestedKey())) {
			imap.put(X12SchemaDefs.interAckRequestedKey(), writeX12Config.isAckRequested() ? "1" : "0");
		}

		if(!imap.containsKey(X12SchemaDefs.interControlVersionKey())) {
			//this is specified at the envelope level, strip the agency from the version
			imap.put(X12SchemaDefs.interControlVersionKey(), getCombinedSchema().ediVersion().version().substring(0,5));
		}
		
		if(!imap.containsKey(X12SchemaDefs.interUsageIndicatorKey())) {
			//this is specified at the envelope level, not transaction level
			imap.put(X12SchemaDefs.interUsageIndicatorKey(), new String(new char[]{writeX12Config.getDefaultUsageIndicator()}));
		}
		
		// Sender and receiver qualifiers and ids in the interchange map, and application codes in
		// the group map, get the resolved party identifiers as defaults through setNullDefault.
		setNullDefault(X12SchemaDefs.interSenderQualKey(), selectedInterIdQualSelf, imap);
		setNullDefault(X12SchemaDefs.interSenderInfoKey(), selectedInterIdSelf, imap);
		setNullDefault(X12SchemaDefs.interReceiverQualKey(), selectedInterIdQualPartner, imap);
		setNullDefault(X12SchemaDefs.interReceiverInfoKey(), selectedInterIdPartner, imap);

		setNullDefault(X12SchemaDefs.groupApplicationSenderKey(), selectedGrpIdSelf, gmap);
		setNullDefault(X12SchemaDefs.groupApplicationReceiverKey(), selectedGrpIdPartner, gmap);
		// "X" is the default responsible agency code for the group.
		setNullDefault(X12SchemaDefs.groupResponsibleAgencyKey(), "X", gmap);

		// The group version is the full combined schema version plus the optional suffix. For
		// example "005010" with suffix "X222" gives "005010X222", and a null suffix adds nothing.
		String versionId = getCombinedSchema().ediVersion().version() + (writeX12Config.getVersionIdentifierSuffix()==null ? "" : writeX12Config.getVersionIdentifierSuffix()); 
		setNullDefault(X12SchemaDefs.groupVersionReleaseIndustryKey(), versionId, gmap);

		// there's no group key property for 'Implementation convention reference',
		// it's a set property, so put it in the set map
		if(!isEmpty(writeX12Config.getImplementationConventionReference())) {
			// The set map is created on demand, the same way as the group and interchange maps.
			Map<String, Object> smap = (Map<String, Object>) map.get(X12SchemaDefs.setKey());
			if(smap == null) {
				smap = new HashMap<String, Object>();
				map.put(X12SchemaDefs.setKey(), smap);
			}
			// This put is unconditional, so a configured reference replaces any value the set map
			// already held, unlike the defaults above.
			smap.put(X12SchemaDefs.setImplementationConventionKey(), writeX12Config.getImplementationConventionReference());
		}
		
		// Nothing is written yet. The handler serializes only when Mule later calls its write with
		// an output stream, using the values captured from this call.
		return new OutputHandler() {
			// There is one transmission record per returned handler, created only in B2B mode; the
			// number provider stores the interchange control number in it during serialization.
			final Transmission transmission = useB2BProvider?transmissionFactory.create():null;
			
			public void write(MuleEvent muleEvent, OutputStream output) throws IOException {
				// Collects, in order, each functional group control number issued during this
				// write, for the tracking record.
				final List<Integer> functionalGroupControlNumbers = new ArrayList<Integer>();
				// In B2B mode this receives a copy of the written bytes; in local mode nothing
				// writes to it.
				final ByteArrayOutputStream tapStream = new ByteArrayOutputStream();
				
				// The writer config takes the substitution character as an int, with -1 standing
				// for none.
				int subChar = writeX12Config.getStringSubstitutionChar()==null ? -1 : (int) writeX12Config.getStringSubstitutionChar();
				X12WriterConfig config = new X12WriterConfig(writeX12Config.getStringCharacterSet(), subChar, writeX12Config.getCharacterEncoding().characterSet, useDelims, writeX12Config.getLineEnding().whitespace);
				
				// Each version entry maps transaction set ids to lists of set maps, and each set
				// is given the structure resolved for its version and id.
				Map<String, Object> verMap = (Map<String, Object>) map.get(X12SchemaDefs.transactionsMap());
				for(String vkey : verMap.keySet()) {
					Map<String, Object> transMap = (Map<String, Object>) verMap.get(vkey);
					for(String tkey : transMap.keySet()) {
						List<Map<String, Object>> sets = (List<Map<String, Object>>) transMap.get(tkey);
						if(!sets.isEmpty()) {
							// The version key's first character is dropped before lookup, so a key
							// "v005010" would look up version "005010". Empty lists are skipped,
							// so no lookup happens for them.
							EdiSchema.Structure structure = getStructureSchema(vkey.substring(1), tkey);
							//this allows us to send in "unknown" individual sets as well as knowns, override value 
							//that came from the reader based on what the common set had when we read it,
							//we already know the structure here, so just send it in directly
							for(Map<String, Object> set : sets) {
								set.put(SchemaJavaValues.structureSchema(), structure);
							}
						}
					}
				}

				//use TapOutputSTream if we're tracking content in B2B
				X12SchemaWriter writer = new X12SchemaWriter(useB2BProvider?new TapOutputStream(output, tapStream):output, new X12NumberProvider() {
					// When numbering is not unique, nextInterchange resets groupNum to the initial
					// group number and nextGroup resets setNum to the initial set number, so
					// numbers restart within their parent. With both initial numbers at 1, an
					// interchange with two groups of two sets gives groups 1 and 2, each with sets
					// "1" and "2".
					int groupNum, setNum; /*in case we're NOT using unique numbers*/

					@Override
					public String interchangeIdentifier(String senderQual, String senderId, String receiverQual, String receiverId) {
						// The interchange key is the plain concatenation of the four party values;
						// "ZZ", "ME", "ZZ", "YOU" gives "ZZMEZZYOU". The numbering calls below
						// receive this key.
						return senderQual+senderId+receiverQual+receiverId;
					}
					
					@Override
					public int nextInterchange(String interchange) {
						groupNum = writeX12Config.getInitialGroupNumber();
						// Interchange control numbers always come from getNextInteger, keyed by
						// the interchange and seeded with the initial interchange number. Unlike
						// groups and sets, they have no per-write counter.
						int interchangeControlNumber = getNextInteger(interchange, writeX12Config.getInitialInterchangeNumber());
						
						if(transmission != null) {
							transmission.put("interchangeControlNumber", interchangeControlNumber);
						}

						return interchangeControlNumber;
					}
					
					@Override
					public int nextGroup(String interchange, String senderCode, String receiverCode) {
						setNum = writeX12Config.getInitialSetNumber();
						final int functionalGroupControlNo;
						if(writeX12Config.isSendUniqueGroupNumbers()) {
							// Unique group numbers are keyed by the interchange, then "*", then
							// the sender and receiver codes. Sets use "+" instead, so the group
							// and set counters for the same parties use different keys.
							functionalGroupControlNo = getNextInteger(interchange+"*"+senderCode+receiverCode, writeX12Config.getInitialGroupNumber());
						} else {
							// Post-increment returns the current value and advances groupNum for
							// the next group in this interchange.
							functionalGroupControlNo = groupNum++;
						}
						// The number is recorded whichever numbering path chose it.
						functionalGroupControlNumbers.add(functionalGroupControlNo);
						
						return functionalGroupControlNo;
					}

					@Override
					public String nextSet(String interchange, String senderCode, String receiverCode) {
						if(writeX12Config.isSendUniqueTransactionNumbers()) {
							return Integer.toString(getNextInteger(interchange+"+"+senderCode+receiverCode, 
									writeX12Config.getInitialSetNumber()));
						}
						// Set control numbers are returned as strings; with per-group numbering,
						// the first set of each group gets the initial set number.
						return Integer.toString(setNum++);
					}
				}, config);				
				// get() is called on the write result here, so the tracking below runs only after
				// the writer returns.
				writer.write(map).get();
				
				// Errors while building or sending the tracking record are logged and not
				// rethrown, so a tracking error does not fail a write whose output is already
				// produced.
				try {
					if(transmission != null) {
						transmission.put("edi", map);	
						transmission.put("functionalGroupControlNumbers", functionalGroupControlNumbers);

						// The original file name is read from the event passed to the outer write
						// call, not from the event given to this handler.
						String filename = (String)event.getMessage().getInboundProperty("originalFilename");
						if (filename != null) {
							transmission.put("filename", filename);
						}

						//save the serialized content in the transmission
						transmission.put("content", tapStream.toByteArray());

						//for OUTBOUND B2B tracking, set applicable properties
						transmission.put("interchangeReceiverId", selectedInterIdPartner);
						// The tracking record lists both parties with the same resolved
						// identifiers that keyed the provider lookup.
						transmission.put("interchangeReceiverQualifierId", selectedInterIdQualPartner);
						transmission.put("applicationReceiverCode", selectedGrpIdPartner);
						transmission.put("interchangeSenderId", selectedInterIdSelf);
						transmission.put("interchangeSenderQualifierId", selectedInterIdQualSelf);
						transmission.put("applicationSenderCode", selectedGrpIdSelf);
						
						trackTransmission(b2bProvider, event, Direction.OUTBOUND, transmission, TransmissionType.X12);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		};
	}
	
	/**
	 * Rejects text longer than maxl, or containing a character that lies outside the restriction's
	 * flag table or is flagged false. The text comes back unchanged, so setters can assign the
	 * result directly; it must be non-null, since its length is read first.
	 */
	protected String validateStringProperty(String text, int maxl, X12Constants.CharacterRestriction chset, String name) {
		int length = text.length();
		if(length > maxl) {
			throw new IllegalArgumentException("Value '"+text+"' too long for "+name);
		}
		boolean[] allowedChars = chset.flags();
		for(int i=0;i<length;i++) {
			char chr = text.charAt(i);
			// Each character's code indexes the flags array. A code at or past the array's length
			// counts as disallowed and is rejected before any indexing.
			if(chr>=allowedChars.length || !allowedChars[chr]) {
				throw new IllegalArgumentException("Character '"+chr+"' not allowed in string value "+name);
			}
		}
		return text;
	}
	
	/**
	 * Accepts 0 through 999999999, the largest nine-digit value, and returns the number for direct
	 * assignment; zero passes and negative values fail.
	 */
	protected int validateNumberProperty(int number, String name) {
		if(number>999999999) {
			throw new IllegalArgumentException("Value '"+number+"' too large for "+name);
		}
		if(number<0) {
			throw new IllegalArgumentException("Value for "+name+" must be positive");
		}
		return number;
	}
	
	@Override
	public List<String> getSchemas() {
		return schemas;
	}

	public void setSchemas(List<String> schemas) {
		this.schemas = schemas;
	}

	public String getInterchangeIdQualifierSelf() {
		return this.interchangeIdQualifierSelf;
	}

	public void setInterchangeIdQualifierSelf(String interchangeIdQualifierSelf) {
		// Qualifiers are checked through validateIdProperty with 2 for both length bounds; the
		// partner qualifier below gets the same check.
		this.interchangeIdQualifierSelf = validateIdProperty(interchangeIdQualifierSelf, 2, 2, "interchangeIdQualifierSelf");
	}

	public String getInterchangeIdSelf() {
		return interchangeIdSelf;
	}

	public void setInterchangeIdSelf(String interchangeIdSelf) {
		// Party ids and group codes may have at most 15 characters, all from the EXTENDED
		// restriction; the partner values below use the same limits.
		this.interchangeIdSelf = validateStringProperty(interchangeIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "interchangeIdSelf");
	}

	public int getInitialInterchangeNumber() {
		return initialInterchangeNumber;
	}

	public void setInitialInterchangeNumber(int initialInterchangeNumber) {
		this.initialInterchangeNumber = validateNumberProperty(initialInterchangeNumber, "initialInterchangeNumber");
	}

	public String getGroupIdSelf() {
		return groupIdSelf;
	}

	public void setGroupIdSelf(String groupIdSelf) {
		this.groupIdSelf = validateStringProperty(groupIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdSelf");
	}

	public String getInterchangeIdQualifierPartner() {
		return this.interchangeIdQualifierPartner;
	}

	public void setInterchangeIdQualifierPartner(String interchangeIdQualifierPartner) {
		this.interchangeIdQualifierPartner = validateIdProperty(interchangeIdQualifierPartner, 2, 2, "interchangeIdQualifierPartner");
	}

	public String getInterchangeIdPartner() {
		return interchangeIdPartner;
	}

	public void setInterchangeIdPartner(String interchangeIdPartner) {
		this.interchangeIdPartner = validateStringProperty(interchangeIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED, "interchangeIdPartner");
	}

	public String getGroupIdPartner() {
		return groupIdPartner;
	}

	public void setGroupIdPartner(String groupIdPartner) {
		this.groupIdPartner = validateStringProperty(groupIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdPartner");
	}
	
	public boolean getAckRequested() {
		return ackRequested;
	}

	public void setAckRequested(boolean ackRequested) {
		this.ackRequested = ackRequested;
	}

	public String getImplementationConventionReference() {
		return implementationConventionReference;
	}

	public void setImplementationConventionReference(
			String implementationConventionReference) {
		// Allows up to 35 characters from the EXTENDED restriction.
		this.implementationConventionReference = validateStringProperty(implementationConventionReference,35, X12Constants.CharacterRestriction.EXTENDED, "implementationConventionReference");
	}

	public boolean getValueLengthErrorFail() {
		return valueLengthErrorFail;
	}

	public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
		this.valueLengthErrorFail = valueLengthErrorFail;
	}

	public X12Constants.CharacterRestriction getStringCharacterSet() {
		return stringCharacterSet;
	}

	public void setStringCharacterSet(X12Constants.CharacterRestriction stringCharacterSet) {
		this.stringCharacterSet = stringCharacterSet;
	}

	public Character getStringSubstitutionChar() {
		return stringSubstitutionChar;
	}

	public void setStringSubstitutionChar(Character stringSubstitutionChar) {
		// The substitution character gets the same check as the delimiters.
		this.stringSubstitutionChar = validateSeparator(stringSubstitutionChar, "stringSubstitutionChar");
	}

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

	public boolean getUnknownsSegmentFail() {
		return unknownsSegmentFail;
	}

	public void setUnknownsSegmentFail(boolean unknownsSegmentFail) {
		this.unknownsSegmentFail = unknownsSegmentFail;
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

	public boolean getReportSegmentErrors() {
		return reportSegmentErrors;
	}

	public void setReportSegmentErrors(boolean reportSegmentErrors) {
		this.reportSegmentErrors = reportSegmentErrors;
	}

	public boolean isRequireUniqueInterchangeNumbers() {
		return requireUniqueInterchangeNumbers;
	}

	public void setRequireUniqueInterchangeNumbers(
			boolean requireUniqueInterchangeNumbers) {
		this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
	}

	public boolean isRequireUniqueGroupNumbers() {
		return requireUniqueGroupNumbers;
	}

	public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers) {
		this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
	}

	public boolean isRequireUniqueTransactionNumbers() {
		return requireUniqueTransactionNumbers;
	}

	public void setRequireUniqueTransactionNumbers(
			boolean requireUniqueTransactionNumbers) {
		this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
	}

	public boolean isSendUniqueGroupNumbers() {
		return sendUniqueGroupNumbers;
	}

	public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers) {
		this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
	}

	public boolean isSendUniqueTransactionNumbers() {
		return sendUniqueTransactionNumbers;
	}

	public void setSendUniqueTransactionNumbers(boolean sendUniqueTransactionNumbers) {
		this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
	}

	public int getInitialGroupNumber() {
		return initialGroupNumber;
	}

	public void setInitialGroupNumber(int initialGroupNumber) {
		this.initialGroupNumber = validateNumberProperty(initialGroupNumber, "initialGroupNumber");
	}

	public int getInitialSetNumber() {
		return initialSetNumber;
	}

	public void setInitialSetNumber(int initialSetNumber) {
		this.initialSetNumber = validateNumberProperty(initialSetNumber, "initialSetNumber");
	}

	public Character getDefaultUsageIndicator() {
		return defaultUsageIndicator;
	}

	public void setDefaultUsageIndicator(Character defaultUsageIndicator) {
		// The Character is unboxed for indexOf, so only 'I', 'P' and 'T' pass; any other value
		// throws before the field changes.
		if("IPT".indexOf(defaultUsageIndicator)<0) {
			throw new IllegalArgumentException("Character '"+defaultUsageIndicator+"' is not a valid choice for defaultUsageIndicator");
		}
		this.defaultUsageIndicator = defaultUsageIndicator;
	}

	public boolean isGenerate999Acks() {
		return this.generate999Acks;
	}

	public void setGenerate999Acks(boolean generate999Acks) {
		this.generate999Acks = generate999Acks;
	}

	public boolean isIncludeFASchema() {
		return this.includeFASchema;
	}

	public void setIncludeFASchema(boolean includeFASchema) {
		this.includeFASchema = includeFASchema;
	}

	public X12CharacterEncoding getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(X12CharacterEncoding characterEncoding) {
		this.characterEncoding = characterEncoding;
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

	public void setRepetitionSeparator(Character repetitionSeparator) {
		// 'U' skips validateSeparator. This matches write, where 'U' is the one letter allowed in
		// the repetition position.
		this.repetitionSeparator = repetitionSeparator=='U' ? repetitionSeparator : 
			validateSeparator(repetitionSeparator, "repetitionSeparator");
	}

	public Character getSegmentTerminator() {
		return segmentTerminator;
	}

	public void setSegmentTerminator(Character segmentTerminator) {
		this.segmentTerminator = validateSeparator(segmentTerminator, "segmentTerminator");
	}

	public SegmentWhitespace getLineEnding() {
		return lineEnding;
	}

	public void setLineEnding(SegmentWhitespace lineEnding) {
		this.lineEnding = lineEnding;
	}

	public String getVersionIdentifierSuffix() {
		return this.versionIdentifierSuffix;
	}

	public void setVersionIdentifierSuffix(String versionIdentifierSuffix) {
		// The suffix is appended to the schema version in the group header and may hold up to 6
		// characters from the EXTENDED restriction.
		this.versionIdentifierSuffix = validateStringProperty(versionIdentifierSuffix, 6, X12Constants.CharacterRestriction.EXTENDED, "versionIdentifierSuffix");
	}
	
	public Boolean getUseB2BProvider() {
		return this.useB2BProvider;
	}

	public void setUseB2BProvider(Boolean useB2BProvider) {
		this.useB2BProvider = useB2BProvider;
	}

	/**
	 * Resolves the structure for one transaction set id while write prepares the transaction sets.
	 */
	protected EdiSchema.Structure getStructureSchema(String version, String setId) {
		//acknowledgment sets use the built-in structures
		if(setId.equals("997")) {
			// The 997 and 999 acknowledgment sets use the built-in structures whatever version is
			// given, so they need no loaded schema.
			return X12Acknowledgment.trans997();
		} else if(setId.equals("999")) {
			return X12Acknowledgment.trans999();
		}
		// Any other set id is looked up among the loaded X12 schemas by version and id.
		return getSchema("X12", version, setId);
	}
	
	/**
	 * Builds per-call write settings from the provider config. Keys read directly with toString()
	 * must be present, entries passed through nonnull fall back to this module's values, and
	 * stringSubstitutionChar and implementationConventionReference are set only when present.
	 */
	private X12Config mapB2BProviderWriteConfigToX12Config(Config ediB2BProviderConfig) throws Exception {
		X12Config x12Config = new X12Config();
		
		// Enum.valueOf needs the constant's exact name, so the provider must send "UTF8" rather
		// than the charset name "UTF-8"; an unknown name throws IllegalArgumentException.
		x12Config.setCharacterEncoding(Enum.valueOf(X12CharacterEncoding.class, ediB2BProviderConfig.get("characterEncoding").toString()));
		x12Config.setStringCharacterSet(Enum.valueOf(X12Constants.CharacterRestriction.class, ediB2BProviderConfig.get("stringCharacterSet").toString()));
		if(ediB2BProviderConfig.get("stringSubstitutionChar")!=null) {
			// Only the first character of the value is taken; the separators and usage indicator
			// below are read the same way.
			x12Config.setStringSubstitutionChar(ediB2BProviderConfig.get("stringSubstitutionChar").toString().charAt(0));
		}
		x12Config.setVersionIdentifierSuffix(nonnull(ediB2BProviderConfig.get("versionIdentifierSuffix"), this.versionIdentifierSuffix));
		// Boolean.valueOf gives true only for a case-insensitive "true", so any other text, such
		// as "yes", gives false.
		x12Config.setValueLengthErrorFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("valueLengthErrorFail"),String.valueOf(this.valueLengthErrorFail))));
		x12Config.setInvalidCharacterInValueFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("invalidCharacterInValueFail"),String.valueOf(this.invalidCharacterInValueFail))));
		x12Config.setWrongValuesRepeatsFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("wrongValuesRepeatsFail"),String.valueOf(this.wrongValuesRepeatsFail))));
		x12Config.setUnknownsSegmentFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("unknownsSegmentFail"),String.valueOf(this.unknownsSegmentFail))));
		x12Config.setSegmentOutOfOrderFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("segmentOutOfOrderFail"),String.valueOf(this.segmentOutOfOrderFail))));
		x12Config.setUnusedSegmentPresentFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("unusedSegmentPresentFail"),String.valueOf(this.unusedSegmentPresentFail))));
		x12Config.setWrongSegmentsRepeatsFail(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("wrongSegmentsRepeatsFail"),String.valueOf(this.wrongSegmentsRepeatsFail))));
		x12Config.setReportSegmentErrors(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("reportSegmentErrors"),String.valueOf(this.reportSegmentErrors))));
		x12Config.setRequireUniqueInterchangeNumbers(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("requireUniqueInterchangeNumbers"),String.valueOf(this.requireUniqueInterchangeNumbers))));
		x12Config.setRequireUniqueGroupNumbers(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("requireUniqueGroupNumbers"),String.valueOf(this.requireUniqueGroupNumbers))));
		x12Config.setRequireUniqueTransactionNumbers(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("requireUniqueTransactionNumbers"),String.valueOf(this.requireUniqueTransactionNumbers))));
		x12Config.setGenerate999Acks(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("generate999Acks"),String.valueOf(this.generate999Acks))));
		x12Config.setIncludeFASchema(Boolean.valueOf(nonnull(ediB2BProviderConfig.get("includeFASchema"),String.valueOf(this.includeFASchema))));
		
        if(ediB2BProviderConfig.get("dataSeparator")!=null) {
        	x12Config.setDataSeparator(ediB2BProviderConfig.get("dataSeparator").toString().charAt(0));        	
        }else{
        	// When the provider has no data separator, the module's configured one is used; the
        	// other three separators have no such fallback.
        	x12Config.setDataSeparator(this.dataSeparator);      	
        }
		x12Config.setComponentSeparator(ediB2BProviderConfig.get("componentSeparator").toString().charAt(0));
		x12Config.setRepetitionSeparator(ediB2BProviderConfig.get("repetitionSeparator").toString().charAt(0));
		x12Config.setSegmentTerminator(ediB2BProviderConfig.get("segmentTerminator").toString().charAt(0));
		
		x12Config.setLineEnding(Enum.valueOf(SegmentWhitespace.class, ediB2BProviderConfig.get("lineEnding").toString()));
		
		x12Config.setSendUniqueGroupNumbers(Boolean.valueOf(ediB2BProviderConfig.get("sendUniqueGroupNumbers").toString()));
		x12Config.setSendUniqueTransactionNumbers(Boolean.valueOf(ediB2BProviderConfig.get("sendUniqueTransactionNumbers").toString()));
		
        if(ediB2BProviderConfig.get("implementationConventionReference")!=null) {
        	x12Config.setImplementationConventionReference(ediB2BProviderConfig.get("implementationConventionReference").toString());        	
        }
        
        // Integer.parseInt throws NumberFormatException on non-numeric text; the parsed values
        // then go through X12Config's setters.
        x12Config.setInitialInterchangeNumber(Integer.parseInt(ediB2BProviderConfig.get("initialInterchangeNumber").toString()));
		x12Config.setInitialGroupNumber(Integer.parseInt(ediB2BProviderConfig.get("initialGroupNumber").toString()));
		x12Config.setInitialSetNumber(Integer.parseInt(ediB2BProviderConfig.get("initialSetNumber").toString()));
		
		x12Config.setAckRequested(Boolean.valueOf(ediB2BProviderConfig.get("ackRequested").toString()));
		x12Config.setDefaultUsageIndicator(ediB2BProviderConfig.get("defaultUsageIndicator").toString().charAt(0));
	
		return x12Config;
	}

	/**
	 * Maps a provider config for reading. Every key it reads from the provider except
	 * versionIdentifierSuffix must be present, and the acknowledgment, FA schema and segment-error
	 * reporting settings come from this module, not the provider.
	 */
	private X12Config mapB2BProviderReadConfigToX12Config(Config ediB2BProviderConfig) throws Exception {
		X12Config x12Config = new X12Config();
		
		x12Config.setCharacterEncoding(Enum.valueOf(X12CharacterEncoding.class, ediB2BProviderConfig.get("characterEncoding").toString()));
		x12Config.setStringCharacterSet(Enum.valueOf(X12Constants.CharacterRestriction.class, ediB2BProviderConfig.get("stringCharacterSet").toString()));
		
        if(ediB2BProviderConfig.get("versionIdentifierSuffix")!=null) {
        	x12Config.setVersionIdentifierSuffix(ediB2BProviderConfig.get("versionIdentifierSuffix").toString());
        }
        
		x12Config.setValueLengthErrorFail(Boolean.valueOf(ediB2BProviderConfig.get("valueLengthErrorFail").toString()));
		x12Config.setInvalidCharacterInValueFail(Boolean.valueOf(ediB2BProviderConfig.get("invalidCharacterInValueFail").toString()));
		x12Config.setWrongValuesRepeatsFail(Boolean.valueOf(ediB2BProviderConfig.get("wrongValuesRepeatsFail").toString()));
		x12Config.setUnknownsSegmentFail(Boolean.valueOf(ediB2BProviderConfig.get("unknownsSegmentFail").toString()));
		x12Config.setSegmentOutOfOrderFail(Boolean.valueOf(ediB2BProviderConfig.get("segmentOutOfOrderFail").toString()));
		x12Config.setUnusedSegmentPresentFail(Boolean.valueOf(ediB2BProviderConfig.get("unusedSegmentPresentFail").toString()));
		x12Config.setWrongSegmentsRepeatsFail(Boolean.valueOf(ediB2BProviderConfig.get("wrongSegmentsRepeatsFail").toString()));
		
		x12Config.setRequireUniqueInterchangeNumbers(Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueInterchangeNumbers").toString()));
		x12Config.setRequireUniqueGroupNumbers(Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueGrouplNumbers").toString()));
		x12Config.setRequireUniqueTransactionNumbers(Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueTransactionNumbers").toString()));
		
		//This properties comes from the local configuration
		x12Config.setGenerate999Acks(this.generate999Acks);
		x12Config.setIncludeFASchema(this.includeFASchema);
		x12Config.setReportSegmentErrors(this.reportSegmentErrors);
			
		return x12Config;
	}
	
	/**
	 * Copies the module's properties into a new X12Config; onStart calls it once, in local mode
	 * only.
	 */
	private X12Config createLocalX12Config() throws Exception {
		X12Config x12Config = new X12Config();
		
		x12Config.setCharacterEncoding(this.characterEncoding);
		x12Config.setStringCharacterSet(this.stringCharacterSet);
		x12Config.setStringSubstitutionChar(this.stringSubstitutionChar);
		x12Config.setVersionIdentifierSuffix(this.versionIdentifierSuffix);
		x12Config.setValueLengthErrorFail(this.valueLengthErrorFail);
		x12Config.setInvalidCharacterInValueFail(this.invalidCharacterInValueFail);
		x12Config.setWrongValuesRepeatsFail(this.wrongValuesRepeatsFail);
		x12Config.setUnknownsSegmentFail(this.unknownsSegmentFail);
		x12Config.setSegmentOutOfOrderFail(this.segmentOutOfOrderFail);
		x12Config.setUnusedSegmentPresentFail(this.unusedSegmentPresentFail);
		x12Config.setWrongSegmentsRepeatsFail(this.wrongSegmentsRepeatsFail);
		x12Config.setReportSegmentErrors(this.reportSegmentErrors);
		x12Config.setRequireUniqueInterchangeNumbers(this.requireUniqueInterchangeNumbers);
		x12Config.setRequireUniqueGroupNumbers(this.requireUniqueGroupNumbers);
		x12Config.setRequireUniqueTransactionNumbers(this.requireUniqueTransactionNumbers);
		x12Config.setGenerate999Acks(this.generate999Acks);
		x12Config.setIncludeFASchema(this.includeFASchema);
		
		x12Config.setDataSeparator(this.dataSeparator);
		x12Config.setComponentSeparator(this.componentSeparator);
		x12Config.setRepetitionSeparator(this.repetitionSeparator);
		x12Config.setSegmentTerminator(this.segmentTerminator);
		
		x12Config.setLineEnding(this.lineEnding);
		
		x12Config.setSendUniqueGroupNumbers(this.sendUniqueGroupNumbers);
		x12Config.setSendUniqueTransactionNumbers(this.sendUniqueTransactionNumbers);
		x12Config.setImplementationConventionReference(this.implementationConventionReference);
		
		x12Config.setInitialInterchangeNumber(this.initialInterchangeNumber);
		x12Config.setInitialGroupNumber(this.initialGroupNumber);
		x12Config.setInitialSetNumber(this.initialSetNumber);
		
		x12Config.setAckRequested(this.ackRequested);
		x12Config.setDefaultUsageIndicator(this.defaultUsageIndicator);
		
		return x12Config;
	}
	
	/**
	 * The parser's result is unwrapped with get(), and nothing here catches a failure, so it
	 * reaches the caller of read.
	 */
	private Map<String,Object> parse(X12InterchangeParser parser) {
		//the envelope handler passed to the parser receives the envelope callbacks
		return parser.parse().get();
	}
}
